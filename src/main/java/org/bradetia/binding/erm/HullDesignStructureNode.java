/*
 * Declares the attributes of a hull design structure node, some readable only and others only
 * settable here, for example boundary and features are read while dimensions, position, mass and
 * cog are only set.
 */
package org.bradetia.binding.erm;

import java.util.List;
import java.util.Set;

/**
 * A node of the hull design structure.
 */
public interface HullDesignStructureNode extends ProductStructureNode {
    /**
     * Each boundary entry may be a plain information object or a curve geometry, kept in list
     * order.
     */
    List<InfoObjOrCurveGeometry> getBoundary();

    CurveGeometry getShape();

    void setDimensions(BoundingBox dimensions);

    Set<Feature> getFeatures();

    LengthMeasure getMaterialOffset();

    LengthMeasure getMaterialThickness();

    void setPosition(CoordinateSystem position);

    SteelDesignStructureType getTypeX();

    void setTypeX(SteelDesignStructureType typeX);

    void setCog(Point cog);

    void setMass(MassMeasure mass);

    void setMaterialType(Material materialType);
}
