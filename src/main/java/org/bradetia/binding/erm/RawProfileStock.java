package org.bradetia.binding.erm;

/**
 * A stock of raw profiles of one material and length.
 */
public interface RawProfileStock extends MaterialStock {

    void setMaterial(Material material);

    void setProfileLength(LengthMeasure profileLength);

    void setPreparation(String preparation);

    void setTypeX(String typeX);
}
