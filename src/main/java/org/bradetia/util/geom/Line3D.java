package org.bradetia.util.geom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * A straight line segment between two points.
 */
public class Line3D extends Segment3D {

    private final Point3d start;
    private final Point3d end;

    public Line3D(Point3d start, Point3d end) {
        this.start = new Point3d(start);
        this.end = new Point3d(end);
    }

    /** Whether two points make a line: both given and not (within tolerance) the same. */
    public static boolean isValid(Point3d p1, Point3d p2) {
        return p1 != null && p2 != null && p1.distance(p2) > Vectors.NUMTOL;
    }

    @Override
    public Point3d getStartPoint() {
        return new Point3d(start);
    }

    @Override
    public Point3d getEndPoint() {
        return new Point3d(end);
    }

    /** The point the line starts at (its reference point). */
    public Point3d getPoint() {
        return getStartPoint();
    }

    public Point3d getMidPoint() {
        Point3d m = new Point3d();
        m.interpolate(start, end, 0.5);
        return m;
    }

    /** The vector from start to end (not normalized). */
    public Vector3d getDirection() {
        Vector3d d = new Vector3d();
        d.sub(end, start);
        return d;
    }

    @Override
    public double getLength() {
        return start.distance(end);
    }

    @Override
    public void transform(Transform3D t) {
        t.transform(start);
        t.transform(end);
    }

    @Override
    List<Point3d> getApproximationPoints() {
        return new ArrayList<>(Arrays.asList(getStartPoint(), getEndPoint()));
    }

    /** The parameter (0 at start, 1 at end) of the point projected onto the line. */
    double parameterOf(Point3d p) {
        Vector3d d = getDirection();
        double l2 = d.lengthSquared();
        if (l2 == 0) {
            return 0;
        }
        Vector3d sp = new Vector3d();
        sp.sub(p, start);
        return sp.dot(d) / l2;
    }

    Point3d pointAt(double t) {
        Point3d p = new Point3d();
        p.interpolate(start, end, t);
        return p;
    }

    /** The shortest vector from the point to the segment (from p to its nearest point). */
    public Vector3d getShortestDistanceVector(Point3d p) {
        double t = Math.max(0, Math.min(1, parameterOf(p)));
        Vector3d v = new Vector3d();
        v.sub(pointAt(t), p);
        return v;
    }

    /** Whether the point lies on the segment within the distance tolerance. */
    public boolean isPointOnLine(Point3d p, double tolerance) {
        return getShortestDistanceVector(p).length() <= tolerance;
    }

    /** The common end point of the two segments, or null when they do not touch. */
    public Point3d connectedAt(Line3D other) {
        for (Point3d a : new Point3d[] { start, end }) {
            for (Point3d b : new Point3d[] { other.start, other.end }) {
                if (a.distance(b) <= Vectors.NUMTOL) {
                    return new Point3d(a);
                }
            }
        }
        return null;
    }

    /**
     * The point where the two segments cross (closest approach within tolerance, on both
     * segments), or null.
     */
    public Point3d intersectAt(Line3D other) {
        Vector3d d1 = getDirection();
        Vector3d d2 = other.getDirection();
        Vector3d r = new Vector3d();
        r.sub(start, other.start);
        double a = d1.dot(d1);
        double e = d2.dot(d2);
        double f = d2.dot(r);
        double c = d1.dot(r);
        double b = d1.dot(d2);
        double denom = a * e - b * b;
        if (Math.abs(denom) < Vectors.getNUMTOL_SQUARED() || a == 0 || e == 0) {
            return connectedAt(other);
        }
        double s = (b * f - c * e) / denom;
        double t = (a * f - b * c) / denom;
        double tol = Vectors.NUMTOL;
        if (s < -tol || s > 1 + tol || t < -tol || t > 1 + tol) {
            return null;
        }
        Point3d p1 = pointAt(s);
        Point3d p2 = other.pointAt(t);
        return p1.distance(p2) <= tol ? p1 : null;
    }

    /**
     * The part of the other segment that lies on this one: both collinear within the squared
     * distance tolerance; null when they do not overlap (or only touch).
     */
    public Line3D getOverlap(Line3D other, double toleranceSquared) {
        if (getLength() <= Vectors.NUMTOL) {
            return null;
        }
        if (getShortestLineDistanceSquared(other.start) > toleranceSquared || getShortestLineDistanceSquared(other.end) > toleranceSquared) {
            return null;
        }
        double t1 = parameterOf(other.start);
        double t2 = parameterOf(other.end);
        double lo = Math.max(0, Math.min(t1, t2));
        double hi = Math.min(1, Math.max(t1, t2));
        if ((hi - lo) * getLength() <= Vectors.NUMTOL) {
            return null;
        }
        return t1 <= t2 ? new Line3D(pointAt(lo), pointAt(hi)) : new Line3D(pointAt(hi), pointAt(lo));
    }

    private double getShortestLineDistanceSquared(Point3d p) {
        Point3d q = pointAt(parameterOf(p));
        return q.distanceSquared(p);
    }

    @Override
    public String toString() {
        return "Line3D[" + start + " -> " + end + "]";
    }
}
