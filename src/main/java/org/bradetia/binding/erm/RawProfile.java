package org.bradetia.binding.erm;

/**
 * A raw profile bar: its length and preparation.
 */
public interface RawProfile extends RawMaterial {

    void setLength(LengthMeasure length);

    void setPreparation(String preparation);
}
