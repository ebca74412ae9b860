package org.bradetia.binding.erm;

/**
 * A location.
 */
public interface Location extends ErmObject {
    BoundingBox getDimensions();

    CurveGeometry getGroundPlan();

    void setGroundPlan(CurveGeometry groundPlan);

    Point getOrigin();

    void setArea(AreaMeasure area);

    /** @param area the area in square metres */
    default void setArea(double area) {
        setArea(new AreaMeasure(area));
    }

    void setCapacity(MaximumObject capacity);
}
