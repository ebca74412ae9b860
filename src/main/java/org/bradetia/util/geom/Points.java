package org.bradetia.util.geom;

import javax.vecmath.Point3d;

import org.bradetia.binding.erm.Point;

/**
 * Conversions between model points (value: x, y, z) and vecmath points.
 */
public final class Points {

    private Points() {
    }

    /** The model point as vecmath point (missing coordinates are 0); null for null. */
    public static Point3d ermPointToPoint3d(Point p) {
        if (p == null) {
            return null;
        }
        Double[] v = p.getValue();
        return new Point3d(coordinate(v, 0), coordinate(v, 1), coordinate(v, 2));
    }

    public static Point3d toPoint3d(Point p) {
        return ermPointToPoint3d(p);
    }

    private static double coordinate(Double[] v, int i) {
        return v == null || v.length <= i || v[i] == null ? 0.0 : v[i];
    }

    /** Sets the value of the model point to the coordinates; returns the model point. */
    public static Point point3dToErmPoint(Point3d p, Point target) {
        target.setValue(point3dToDoubleArray(p));
        return target;
    }

    public static Double[] point3dToDoubleArray(Point3d p) {
        return new Double[] { p.x, p.y, p.z };
    }

    /** Sets the value of the model point; returns it. */
    public static Point doubleArrayToErmPoint(Point target, Double[] value) {
        target.setValue(value);
        return target;
    }

    /** "(x, y, z)" of the model point, "null" for null. */
    public static String toString(Point p) {
        return p == null ? "null" : ermPointToPoint3d(p).toString();
    }
}
