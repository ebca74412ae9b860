package org.bradetia.binding.erm;

/**
 * The cross section of a profile: its type, its shape and its dimension parameters.
 */
public interface ProfileCrossSection extends ErmObject {

    ProfileCrossSectionType getTypeX();

    void setTypeX(ProfileCrossSectionType typeX);

    Geometry getShape();

    ParameterSet getParameters();

    void setParameters(ParameterSet parameters);
}
