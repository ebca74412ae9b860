package org.bradetia.binding.erm;

/**
 * A steel profile: a steel part swept along a trace line with a cross section, length, twist and
 * inclination.
 */
public interface Profile extends SteelPart {

    ProfileType getTypeX();

    void setTypeX(ProfileType typeX);

    ProfileCrossSection getCrossSection();

    void setCrossSection(ProfileCrossSection crossSection);

    CoordinateSystem getCrossSectionPlacement();

    void setCrossSectionPlacement(CoordinateSystem crossSectionPlacement);

    LengthMeasure getLength();

    void setLength(LengthMeasure length);

    InfoObjOrCurveGeometry getTraceLine();

    void setTraceLine(InfoObjOrCurveGeometry traceLine);

    CurveGeometry getTwist();

    void setTwist(CurveGeometry twist);

    AngleMeasure getInclination();

    void setInclination(AngleMeasure inclination);
}
