package org.bradetia.binding.erm;

/**
 * A marking on a steel part.
 */
public interface Marking extends SteelFeature {
    @Override
    CurveGeometry getShape();

    @Override
    CurveGeometry getManufacturingShape();

    void setManufacturingShape(CurveGeometry manufacturingShape);
}
