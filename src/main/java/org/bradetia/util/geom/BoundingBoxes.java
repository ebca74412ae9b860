package org.bradetia.util.geom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.media.j3d.BoundingBox;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Helpers for axis aligned boxes (Java 3D) and the model's bounding boxes (value: xmin, ymin,
 * zmin, xmax, ymax, zmax).
 */
public final class BoundingBoxes {

    /** The faces of a box, in this order. */
    public enum Face {
        Z_POS, Z_NEG, Y_POS, Y_NEG, X_POS, X_NEG
    }

    /** Where a box is cut by the plane of a circumscribing polygon. */
    public enum ProjectionMode {
        /** In the plane at the lower end of the box. */
        LOWER,
        /** In the coordinate plane itself (the box projected onto it). */
        PROJECT
    }

    private BoundingBoxes() {
    }

    public static Point3d getLower(BoundingBox b) {
        Point3d p = new Point3d();
        b.getLower(p);
        return p;
    }

    private static Point3d getUpper(BoundingBox b) {
        Point3d p = new Point3d();
        b.getUpper(p);
        return p;
    }

    /** The vector from the lower to the upper corner. */
    public static Vector3d getDiagonal(BoundingBox b) {
        Vector3d d = new Vector3d();
        d.sub(getUpper(b), getLower(b));
        return d;
    }

    public static Point3d getCenterPoint(BoundingBox b) {
        Point3d c = new Point3d();
        c.interpolate(getLower(b), getUpper(b), 0.5);
        return c;
    }

    /** The unit axis of the largest extent. */
    public static Vector3d getPrimaryDirection(BoundingBox b) {
        return Vectors.getPrimaryDirection(abs(getDiagonal(b)));
    }

    /** The unit axis of the middle extent. */
    public static Vector3d getSecondaryDirection(BoundingBox b) {
        return Vectors.getSecondaryDirection(abs(getDiagonal(b)));
    }

    /** The unit axis of the smallest extent. */
    public static Vector3d getTertiaryDirection(BoundingBox b) {
        return Vectors.getTertiaryDirection(abs(getDiagonal(b)));
    }

    private static Vector3d abs(Vector3d v) {
        return new Vector3d(Math.abs(v.x), Math.abs(v.y), Math.abs(v.z));
    }

    /** The box grown by the amounts on each side (shrunk for negative amounts). */
    public static BoundingBox resize(BoundingBox b, double dx, double dy, double dz) {
        Point3d lo = getLower(b);
        Point3d hi = getUpper(b);
        lo.sub(new Point3d(dx, dy, dz));
        hi.add(new Point3d(dx, dy, dz));
        return new BoundingBox(lo, hi);
    }

    /** The box grown by the amount on every side. */
    public static BoundingBox resize(BoundingBox b, double d) {
        return resize(b, d, d, d);
    }

    /** The common part of the boxes, or null when they do not overlap. */
    public static BoundingBox intersection(BoundingBox a, BoundingBox b) {
        Point3d la = getLower(a), ua = getUpper(a), lb = getLower(b), ub = getUpper(b);
        Point3d lo = new Point3d(Math.max(la.x, lb.x), Math.max(la.y, lb.y), Math.max(la.z, lb.z));
        Point3d hi = new Point3d(Math.min(ua.x, ub.x), Math.min(ua.y, ub.y), Math.min(ua.z, ub.z));
        if (lo.x > hi.x || lo.y > hi.y || lo.z > hi.z) {
            return null;
        }
        return new BoundingBox(lo, hi);
    }

    /**
     * The slab of the box at the face: the given thickness inwards from the face (for a
     * negative thickness the slab reaches that far outwards).
     */
    public static BoundingBox getFaceVolume(BoundingBox b, Face face, double thickness) {
        Point3d lo = getLower(b);
        Point3d hi = getUpper(b);
        switch (face) {
        case X_POS:
            return slab(lo, hi, 0, hi.x, -thickness);
        case X_NEG:
            return slab(lo, hi, 0, lo.x, thickness);
        case Y_POS:
            return slab(lo, hi, 1, hi.y, -thickness);
        case Y_NEG:
            return slab(lo, hi, 1, lo.y, thickness);
        case Z_POS:
            return slab(lo, hi, 2, hi.z, -thickness);
        default:
            return slab(lo, hi, 2, lo.z, thickness);
        }
    }

    private static BoundingBox slab(Point3d lo, Point3d hi, int axis, double at, double depth) {
        double[] l = { lo.x, lo.y, lo.z };
        double[] h = { hi.x, hi.y, hi.z };
        l[axis] = Math.min(at, at + depth);
        h[axis] = Math.max(at, at + depth);
        return new BoundingBox(new Point3d(l), new Point3d(h));
    }

    /** The six faces as closed polygons with outward normals, in the order of {@link Face}. */
    public static List<Polygon> getFacePolygons(BoundingBox b) {
        Point3d l = getLower(b);
        Point3d u = getUpper(b);
        List<Polygon> faces = new ArrayList<>();
        faces.add(face(new Point3d(l.x, l.y, u.z), new Point3d(u.x, l.y, u.z), new Point3d(u.x, u.y, u.z), new Point3d(l.x, u.y, u.z)));
        faces.add(face(new Point3d(l.x, l.y, l.z), new Point3d(l.x, u.y, l.z), new Point3d(u.x, u.y, l.z), new Point3d(u.x, l.y, l.z)));
        faces.add(face(new Point3d(l.x, u.y, l.z), new Point3d(l.x, u.y, u.z), new Point3d(u.x, u.y, u.z), new Point3d(u.x, u.y, l.z)));
        faces.add(face(new Point3d(l.x, l.y, l.z), new Point3d(u.x, l.y, l.z), new Point3d(u.x, l.y, u.z), new Point3d(l.x, l.y, u.z)));
        faces.add(face(new Point3d(u.x, l.y, l.z), new Point3d(u.x, u.y, l.z), new Point3d(u.x, u.y, u.z), new Point3d(u.x, l.y, u.z)));
        faces.add(face(new Point3d(l.x, l.y, l.z), new Point3d(l.x, l.y, u.z), new Point3d(l.x, u.y, u.z), new Point3d(l.x, u.y, l.z)));
        return faces;
    }

    private static Polygon face(Point3d a, Point3d b, Point3d c, Point3d d) {
        return new Polygon(Arrays.asList(a, b, c, d, new Point3d(a)), false);
    }

    /**
     * The rectangle around the box in the coordinate plane of the type: at the lower end of the
     * box (LOWER) or in the coordinate plane itself (PROJECT).
     */
    public static Polygon getCircumscribingPolygon(BoundingBox b, Plane.Type type, ProjectionMode mode) {
        Point3d l = getLower(b);
        Point3d u = getUpper(b);
        switch (type) {
        case XZ: {
            double y = mode == ProjectionMode.LOWER ? l.y : 0.0;
            return face(new Point3d(l.x, y, l.z), new Point3d(u.x, y, l.z), new Point3d(u.x, y, u.z), new Point3d(l.x, y, u.z));
        }
        case YZ: {
            double x = mode == ProjectionMode.LOWER ? l.x : 0.0;
            return face(new Point3d(x, l.y, l.z), new Point3d(x, u.y, l.z), new Point3d(x, u.y, u.z), new Point3d(x, l.y, u.z));
        }
        default: {
            double z = mode == ProjectionMode.LOWER ? l.z : 0.0;
            return face(new Point3d(l.x, l.y, z), new Point3d(u.x, l.y, z), new Point3d(u.x, u.y, z), new Point3d(l.x, u.y, z));
        }
        }
    }

    /** The model bounding box as Java 3D box (missing values are 0). */
    public static BoundingBox ermTo3dBoundingBox(org.bradetia.binding.erm.BoundingBox box) {
        Double[] v = box == null ? null : box.getValue();
        double[] d = new double[6];
        for (int i = 0; i < 6; i++) {
            d[i] = v != null && v.length > i && v[i] != null ? v[i] : 0.0;
        }
        return new BoundingBox(new Point3d(d[0], d[1], d[2]), new Point3d(d[3], d[4], d[5]));
    }

    /** Sets the value of the model bounding box to the corners of the box; returns the model box. */
    public static org.bradetia.binding.erm.BoundingBox boundingBoxToErmBBox(BoundingBox box, org.bradetia.binding.erm.BoundingBox target) {
        Point3d l = getLower(box);
        Point3d u = getUpper(box);
        target.setValue(new Double[] { l.x, l.y, l.z, u.x, u.y, u.z });
        return target;
    }
}
