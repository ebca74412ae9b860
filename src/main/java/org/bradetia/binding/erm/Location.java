/*
 * Describes a location by dimensions, ground plan and origin, with area and capacity settable
 * only.
 */
package org.bradetia.binding.erm;

/**
 * A location.
 */
public interface Location extends ErmObject {
    BoundingBox getDimensions();

    CurveGeometry getGroundPlan();

    void setGroundPlan(CurveGeometry groundPlan);

    void setDimensions(BoundingBox dimensions);

    Point getOrigin();

    void setOrigin(Point origin);

    void setArea(AreaMeasure area);

    /** @param area the area in square metres */
    default void setArea(double area) {
        // Wraps the raw number in an AreaMeasure and delegates to the measure overload, so 12.5
        // becomes an AreaMeasure of 12.5.
        setArea(new AreaMeasure(area));
    }

    void setCapacity(MaximumObject capacity);
}
