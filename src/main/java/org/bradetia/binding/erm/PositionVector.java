package org.bradetia.binding.erm;

/**
 * A positioned vector: origin and direction in one value array.
 */
public interface PositionVector extends InformationObject {

    Double[] getValue();
}
