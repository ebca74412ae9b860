package org.bradetia.util.geom;

import java.util.ArrayList;
import java.util.List;

import javax.media.j3d.BoundingBox;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;

import org.bradetia.binding.erm.Contour;

/**
 * A curve of straight and arc segments joined end to start.
 */
public class Curve {

    private final List<Segment3D> segments = new ArrayList<>();

    /** An empty curve; its first segment gives its start. */
    public Curve() {
    }

    /**
     * A curve through the points given as x, y, z triples: a start point, and a straight segment
     * to each further point.
     */
    public Curve(double[] coordinates) {
        List<Point3d> pts = new ArrayList<>();
        for (int i = 0; i + 2 < coordinates.length; i += 3) {
            pts.add(new Point3d(coordinates[i], coordinates[i + 1], coordinates[i + 2]));
        }
        for (int i = 1; i < pts.size(); i++) {
            segments.add(new Line3D(pts.get(i - 1), pts.get(i)));
        }
        if (pts.size() == 1) {
            start = pts.get(0);
        }
    }

    /** The start of a curve given by a point only (before its first segment). */
    private Point3d start;

    public void addSegment(Segment3D segment) {
        segments.add(segment);
    }

    /** The points of the curve, arcs approximated, without repeated joint points. */
    public List<Point3d> getPoints() {
        List<Point3d> pts = new ArrayList<>();
        if (segments.isEmpty() && start != null) {
            pts.add(new Point3d(start));
        }
        for (Segment3D s : segments) {
            List<Point3d> sp = s.getApproximationPoints();
            if (!pts.isEmpty() && pts.get(pts.size() - 1).distance(sp.get(0)) <= Vectors.NUMTOL) {
                sp = sp.subList(1, sp.size());
            }
            pts.addAll(sp);
        }
        return pts;
    }

    public double getLength() {
        double l = 0;
        for (Segment3D s : segments) {
            l += s.getLength();
        }
        return l;
    }

    public BoundingBox getBoundingBox() {
        return new PLine(getPoints()).getBoundingBox();
    }

    /** The area enclosed by the (closed) curve. */
    public double getArea3D() {
        return new Polygon(getPoints(), false).getArea3D();
    }

    public void transform(Transform3D t) {
        if (start != null) {
            t.transform(start);
        }
        for (Segment3D s : segments) {
            s.transform(t);
        }
    }

    /** Fills the model contour with the points of the curve (arcs approximated); returns it. */
    public static Contour createContour(Contour contour, Curve curve) {
        return PLine.createContour(contour, curve.getPoints());
    }
}
