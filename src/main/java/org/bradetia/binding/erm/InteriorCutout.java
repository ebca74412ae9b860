package org.bradetia.binding.erm;

/**
 * An interior cutout (hole) of a steel part.
 */
public interface InteriorCutout extends SteelFeature {
    @Override
    CurveGeometry getShape();

    @Override
    CurveGeometry getManufacturingShape();

    void setManufacturingShape(CurveGeometry manufacturingShape);
}
