package org.bradetia.binding.erm;

/**
 * A marking on a steel part.
 */
public interface Marking extends SteelFeature {
    String getDesignation();

    void setDesignation(String designation);

    CurveGeometry getShape();

    CurveGeometry getManufacturingShape();

    void setManufacturingShape(CurveGeometry manufacturingShape);

    ParameterSet getParameters();

    void setParameters(ParameterSet parameters);
}
