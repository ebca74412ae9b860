package org.bradetia.binding.erm;

/**
 * A feature of a steel part (cutout, bevel, chamfer, marking, seam...), typed by its
 * {@link SteelFeatureType}, with its designed and manufacturing shape and its parameters.
 */
public interface SteelFeature extends Feature {

    SteelFeatureType getTypeX();

    void setTypeX(SteelFeatureType typeX);

    Geometry getShape();

    Geometry getManufacturingShape();

    ParameterSet getParameters();

    void setParameters(ParameterSet parameters);
}
