package org.bradetia.util.geom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.media.j3d.BoundingBox;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Contour;
import org.bradetia.binding.erm.Point;
import org.bradetia.binding.erm.Segment;
import org.bradetia.objects.ObjectManager;

/**
 * A polyline: a list of points, optionally related to model objects (by POID).
 */
public class PLine extends ArrayList<Point3d> {

    private static final long serialVersionUID = 1L;

    private final List<POID> relatedPOIDs = new ArrayList<>();

    /** A line through the points (copied). */
    public PLine(Collection<? extends Point3d> points, POID... related) {
        this(points, true, related);
    }

    /**
     * A line through the points.
     *
     * @param copy whether the points are copied (else the same point objects are used)
     */
    public PLine(Collection<? extends Point3d> points, boolean copy, POID... related) {
        super();
        if (points != null) {
            for (Point3d p : points) {
                add(copy ? new Point3d(p) : p);
            }
        }
        if (related != null) {
            relatedPOIDs.addAll(Arrays.asList(related));
        }
    }

    /** The POIDs of the model objects the line belongs to. */
    protected List<POID> getRelatedPOIDs() {
        return relatedPOIDs;
    }

    public List<Point3d> getPoints() {
        return this;
    }

    public int getNoOfPoints() {
        return size();
    }

    public Point3d getStartPoint() {
        return isEmpty() ? null : get(0);
    }

    public Point3d getEndPoint() {
        return isEmpty() ? null : get(size() - 1);
    }

    /** Whether the last point equals the first (within tolerance) and there are at least 3 points. */
    public boolean isClosed() {
        return size() > 2 && get(0).distance(get(size() - 1)) <= Vectors.NUMTOL;
    }

    /** The straight pieces between consecutive points. */
    public List<Line3D> getLines() {
        List<Line3D> lines = new ArrayList<>();
        for (int i = 1; i < size(); i++) {
            lines.add(new Line3D(get(i - 1), get(i)));
        }
        return lines;
    }

    public double getLength() {
        double l = 0;
        for (int i = 1; i < size(); i++) {
            l += get(i - 1).distance(get(i));
        }
        return l;
    }

    /** The mean of the points (a closing point that repeats the first is counted once). */
    public Point3d getCog() {
        int n = isClosed() ? size() - 1 : size();
        Point3d c = new Point3d();
        for (int i = 0; i < n; i++) {
            c.add(get(i));
        }
        if (n > 0) {
            c.scale(1.0 / n);
        }
        return c;
    }

    /** Applies the transformation to all points. */
    public void transform(Transform3D t) {
        for (Point3d p : this) {
            t.transform(p);
        }
    }

    /** Moves all points by the vector. */
    public void translate(Vector3d v) {
        for (Point3d p : this) {
            p.add(v);
        }
    }

    /** Reverses the order of the points. */
    public void reverse() {
        Collections.reverse(this);
    }

    /** Rounds all coordinates to the tolerance ({@link Vectors#round(double)}). */
    public void roundPoints() {
        for (Point3d p : this) {
            p.set(Vectors.round(p.x), Vectors.round(p.y), Vectors.round(p.z));
        }
    }

    /**
     * Removes points that repeat their predecessor and inner points that lie on the straight
     * line between their neighbours (both within the tolerance).
     */
    public void removeRedundantPoints(double tolerance) {
        for (int i = size() - 1; i > 0; i--) {
            if (get(i).distance(get(i - 1)) <= tolerance) {
                remove(i);
            }
        }
        boolean changed = true;
        while (changed && size() > 2) {
            changed = false;
            for (int i = 1; i < size() - 1; i++) {
                Line3D l = new Line3D(get(i - 1), get(i + 1));
                if (l.getLength() > tolerance && l.isPointOnLine(get(i), tolerance)) {
                    double t = l.parameterOf(get(i));
                    if (t > 0 && t < 1) {
                        remove(i);
                        changed = true;
                        break;
                    }
                }
            }
        }
    }

    /** The axis aligned box around the points. */
    public BoundingBox getBoundingBox() {
        if (isEmpty()) {
            return new BoundingBox(new Point3d(), new Point3d());
        }
        Point3d lo = new Point3d(get(0));
        Point3d hi = new Point3d(get(0));
        for (Point3d p : this) {
            lo.set(Math.min(lo.x, p.x), Math.min(lo.y, p.y), Math.min(lo.z, p.z));
            hi.set(Math.max(hi.x, p.x), Math.max(hi.y, p.y), Math.max(hi.z, p.z));
        }
        return new BoundingBox(lo, hi);
    }

    /** The distance of the point to this line. */
    double distanceTo(Point3d p) {
        if (size() == 1) {
            return get(0).distance(p);
        }
        double d = Double.MAX_VALUE;
        for (Line3D l : getLines()) {
            d = Math.min(d, l.getShortestDistanceVector(p).length());
        }
        return d;
    }

    /** The smallest distance of a point of this line to the other line. */
    public double getMinimumDistance(PLine other) {
        double d = Double.MAX_VALUE;
        for (Point3d p : this) {
            d = Math.min(d, other.distanceTo(p));
        }
        for (Point3d p : other) {
            d = Math.min(d, distanceTo(p));
        }
        return d;
    }

    /** The largest distance of a point of this line to the other line. */
    public double getMaximumDistance(PLine other) {
        double d = 0;
        for (Point3d p : this) {
            d = Math.max(d, other.distanceTo(p));
        }
        return d;
    }

    /**
     * Joins the lines end to start into one closed polygon; a line whose end (not start) meets
     * the open end is taken reversed.
     *
     * @throws IllegalArgumentException when the lines do not form one chain
     */
    public static Polygon mergeToPolygon(List<PLine> lines) {
        List<PLine> rest = new ArrayList<>();
        for (PLine l : lines) {
            if (!l.isEmpty()) {
                rest.add(l);
            }
        }
        if (rest.isEmpty()) {
            throw new IllegalArgumentException("no lines to merge");
        }
        List<Point3d> chain = new ArrayList<>(rest.remove(0));
        while (!rest.isEmpty()) {
            Point3d end = chain.get(chain.size() - 1);
            PLine next = null;
            boolean reversed = false;
            double best = Double.MAX_VALUE;
            for (PLine l : rest) {
                double ds = l.getStartPoint().distance(end);
                double de = l.getEndPoint().distance(end);
                if (ds < best) {
                    best = ds;
                    next = l;
                    reversed = false;
                }
                if (de < best) {
                    best = de;
                    next = l;
                    reversed = true;
                }
            }
            if (best > Vectors.NUMTOL * 1000) {
                throw new IllegalArgumentException("lines do not form a chain (gap " + best + ")");
            }
            rest.remove(next);
            List<Point3d> pts = new ArrayList<>(next);
            if (reversed) {
                Collections.reverse(pts);
            }
            chain.addAll(pts.subList(1, pts.size()));
        }
        if (chain.get(0).distance(chain.get(chain.size() - 1)) > Vectors.NUMTOL) {
            chain.add(new Point3d(chain.get(0)));
        }
        return new Polygon(chain);
    }

    /**
     * Fills the model contour with the points of the line: the first point is the start point,
     * each further point the end point of a segment. Returns the contour.
     */
    public static Contour createContour(Contour contour, PLine line) {
        return createContour(contour, (List<Point3d>) line);
    }

    static Contour createContour(Contour contour, List<Point3d> points) {
        if (points.isEmpty()) {
            throw new IllegalArgumentException("no points for contour " + contour.getPOID());
        }
        Point start = ObjectManager.createClusteredObject(Point.class, contour, "p0");
        Points.point3dToErmPoint(points.get(0), start);
        contour.setStartPoint(start);
        List<Segment> segments = new ArrayList<>();
        for (int i = 1; i < points.size(); i++) {
            Segment s = ObjectManager.createClusteredObject(Segment.class, contour, "s" + i);
            Point end = ObjectManager.createClusteredObject(Point.class, contour, "p" + i);
            Points.point3dToErmPoint(points.get(i), end);
            s.setEndPoint(end);
            segments.add(s);
        }
        contour.setSegments(segments);
        return contour;
    }
}
