package org.bradetia.binding.erm;

/**
 * An entry of a spacing table: a named coordinate.
 */
public interface SpacingTableEntry extends ErmObject {

    void setCoordinate(LengthMeasure coordinate);
}
