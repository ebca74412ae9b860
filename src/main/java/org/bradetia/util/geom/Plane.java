package org.bradetia.util.geom;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

/**
 * A plane through the point r0 spanned by two directions.
 */
public class Plane {

    /** The coordinate planes. */
    public enum Type {
        XY, XZ, YZ
    }

    private final Point3d r0;
    private final Vector3d e1;
    private final Vector3d e2;
    private final Vector3d normal;

    /**
     * @throws IllegalArgumentException when the directions are parallel or zero
     */
    public Plane(Tuple3d r0, Vector3d u, Vector3d v) {
        this.r0 = new Point3d(r0);
        normal = new Vector3d();
        normal.cross(u, v);
        if (normal.length() < Vectors.NUMTOL * Vectors.NUMTOL) {
            throw new IllegalArgumentException("directions do not span a plane: " + u + ", " + v);
        }
        normal.normalize();
        e1 = new Vector3d(u);
        e1.normalize();
        e2 = new Vector3d();
        e2.cross(normal, e1);
    }

    /** The coordinate plane of the type through the origin. */
    static Plane of(Type type) {
        switch (type) {
        case XZ:
            return new Plane(new Point3d(), new Vector3d(1, 0, 0), new Vector3d(0, 0, 1));
        case YZ:
            return new Plane(new Point3d(), new Vector3d(0, 1, 0), new Vector3d(0, 0, 1));
        default:
            return new Plane(new Point3d(), new Vector3d(1, 0, 0), new Vector3d(0, 1, 0));
        }
    }

    /** The unit normal. */
    public Vector3d getNormal() {
        return new Vector3d(normal);
    }

    /** The point the plane was given through. */
    public Point3d getR0() {
        return new Point3d(r0);
    }

    /** The vector from the plane to the point, along the normal (its length is the distance). */
    public Vector3d getDistance(Point3d p) {
        Vector3d d = new Vector3d();
        d.sub(p, r0);
        Vector3d n = new Vector3d(normal);
        n.scale(d.dot(normal));
        return n;
    }

    /** The point projected onto the plane. */
    Point3d project(Point3d p) {
        Point3d q = new Point3d(p);
        q.sub(getDistance(p));
        return q;
    }

    /** The in-plane coordinates of the (projected) point. */
    Point2d toLocal(Point3d p) {
        Vector3d d = new Vector3d();
        d.sub(p, r0);
        return new Point2d(d.dot(e1), d.dot(e2));
    }

    /** The point of the in-plane coordinates. */
    Point3d toGlobal(double s, double t) {
        Point3d p = new Point3d(r0);
        p.scaleAdd(s, e1, p);
        p.scaleAdd(t, e2, p);
        return p;
    }

    @Override
    public String toString() {
        return "Plane(r0=" + r0 + ", n=" + normal + ")";
    }
}
