package org.bradetia.binding.erm;

/**
 * A positioned plane: origin and two direction vectors in one value array.
 */
public interface PositionPlane extends InformationObject {

    Double[] getValue();
}
