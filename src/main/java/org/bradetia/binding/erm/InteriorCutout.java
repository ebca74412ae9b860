package org.bradetia.binding.erm;

/**
 * An interior cutout (hole) of a steel part.
 */
public interface InteriorCutout extends SteelFeature {
    CurveGeometry getShape();

    CurveGeometry getManufacturingShape();

    void setManufacturingShape(CurveGeometry manufacturingShape);

    void setDesignation(String designation);

    void setParameters(ParameterSet parameters);
}
