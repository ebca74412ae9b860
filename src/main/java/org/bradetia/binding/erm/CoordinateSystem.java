package org.bradetia.binding.erm;

/**
 * A local coordinate system.
 */
public interface CoordinateSystem extends InformationObject {
    Point getOrigin();

    void setOrigin(Point origin);

    /** @return the direction of the first (x) axis */
    Vector getAxis1();

    void setAxis1(Vector axis1);

    /** @return the direction of the second (y) axis */
    Vector getAxis2();

    void setAxis2(Vector axis2);
}
