package org.bradetia.util.geom;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import org.bradetia.binding.erm.Vector;

/**
 * Vector helpers with the numeric tolerance of the geometry code.
 */
public final class Vectors {

    /** The coordinates of a vector. */
    public enum Coordinate {
        X, Y, Z
    }

    /** Numeric tolerance of lengths and coordinates. */
    public static final double NUMTOL = 1e-6;

    public static final Vector3d X_AXIS_POS = new Vector3d(1, 0, 0);
    public static final Vector3d Y_AXIS_POS = new Vector3d(0, 1, 0);
    public static final Vector3d Z_AXIS_POS = new Vector3d(0, 0, 1);

    private Vectors() {
    }

    public static double getNUMTOL() {
        return NUMTOL;
    }

    public static double getNUMTOL_SQUARED() {
        return NUMTOL * NUMTOL;
    }

    /** The projection of v onto the direction of dir (the zero vector for a zero dir). */
    public static Vector3d project(Vector3d v, Vector3d dir) {
        double l2 = dir.lengthSquared();
        if (l2 < getNUMTOL_SQUARED()) {
            return new Vector3d();
        }
        Vector3d r = new Vector3d(dir);
        r.scale(v.dot(dir) / l2);
        return r;
    }

    private static boolean isAlong(Vector3d v, Vector3d axis, boolean bothWays) {
        double l = v.length();
        if (l < NUMTOL) {
            return false;
        }
        double c = v.dot(axis) / l;
        return bothWays ? Math.abs(Math.abs(c) - 1.0) < NUMTOL : Math.abs(c - 1.0) < NUMTOL;
    }

    /** Whether the vector points along the x axis (either way). */
    public static boolean isAlongXAxis(Vector3d v) {
        return isAlong(v, X_AXIS_POS, true);
    }

    public static boolean isAlongYAxis(Vector3d v) {
        return isAlong(v, Y_AXIS_POS, true);
    }

    public static boolean isAlongZAxis(Vector3d v) {
        return isAlong(v, Z_AXIS_POS, true);
    }

    /** Whether the vector points in the negative x direction. */
    public static boolean isAlongNegXAxis(Vector3d v) {
        return isAlong(v, new Vector3d(-1, 0, 0), false);
    }

    public static boolean isAlongNegYAxis(Vector3d v) {
        return isAlong(v, new Vector3d(0, -1, 0), false);
    }

    public static boolean isAlongNegZAxis(Vector3d v) {
        return isAlong(v, new Vector3d(0, 0, -1), false);
    }

    /** The value rounded to the tolerance (multiples of {@link #NUMTOL}). */
    public static double round(double value) {
        return Math.round(value / NUMTOL) * NUMTOL;
    }

    /** A copy with rounded coordinates. */
    public static Vector3d round(Vector3d v) {
        return new Vector3d(round(v.x), round(v.y), round(v.z));
    }

    /** A copy with rounded coordinates. */
    public static Point3d round(Point3d p) {
        return new Point3d(round(p.x), round(p.y), round(p.z));
    }

    /** Whether the tuples differ by at most the tolerance in each coordinate. */
    public static boolean equals(Tuple3d a, Tuple3d b, double tolerance) {
        return a != null && b != null && a.epsilonEquals(b, tolerance);
    }

    private static Vector3d[] axesBySize(Vector3d v) {
        Vector3d[] axes = { new Vector3d(Math.signum(v.x) >= 0 ? 1 : -1, 0, 0),
                new Vector3d(0, Math.signum(v.y) >= 0 ? 1 : -1, 0), new Vector3d(0, 0, Math.signum(v.z) >= 0 ? 1 : -1) };
        double[] size = { Math.abs(v.x), Math.abs(v.y), Math.abs(v.z) };
        Integer[] order = { 0, 1, 2 };
        java.util.Arrays.sort(order, (i, j) -> Double.compare(size[j], size[i]));
        return new Vector3d[] { axes[order[0]], axes[order[1]], axes[order[2]] };
    }

    /** The axis direction (unit, signed) of the largest coordinate of the vector. */
    public static Vector3d getPrimaryDirection(Vector3d v) {
        return axesBySize(v)[0];
    }

    /** The axis direction of the second largest coordinate. */
    public static Vector3d getSecondaryDirection(Vector3d v) {
        return axesBySize(v)[1];
    }

    /** The axis direction of the smallest coordinate. */
    public static Vector3d getTertiaryDirection(Vector3d v) {
        return axesBySize(v)[2];
    }

    /**
     * The rotation that turns the direction of a into the direction of b: about the axis
     * a x b by the angle between them (for opposite vectors about an axis normal to a).
     */
    public static AxisAngle4d signedAngle(Vector3d a, Vector3d b) {
        Vector3d axis = new Vector3d();
        axis.cross(a, b);
        double angle = a.angle(b);
        if (axis.length() < NUMTOL) {
            axis = Math.abs(a.x) < 0.9 * a.length() ? new Vector3d(1, 0, 0) : new Vector3d(0, 1, 0);
            Vector3d n = new Vector3d();
            n.cross(a, axis);
            axis = n;
            if (angle < Math.PI / 2) {
                angle = 0.0;
            }
        }
        axis.normalize();
        return new AxisAngle4d(axis, angle);
    }

    /** Sets the value of the model vector to the coordinates; returns it. */
    public static Vector doubleArrayToErmVector(Vector target, double[] values) {
        Double[] v = new Double[values.length];
        for (int i = 0; i < values.length; i++) {
            v[i] = values[i];
        }
        target.setValue(v);
        return target;
    }
}
