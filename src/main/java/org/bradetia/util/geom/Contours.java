package org.bradetia.util.geom;

import java.util.ArrayList;
import java.util.List;

import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.bradetia.binding.erm.Contour;
import org.bradetia.binding.erm.CurveGeometry;
import org.bradetia.binding.erm.Geometry;
import org.bradetia.binding.erm.Segment;

/**
 * Conversions of model contours (start point and segments ending at points).
 */
public final class Contours {

    private Contours() {
    }

    /** The points of the contour: its start point and the end points of its segments. */
    static List<Point3d> points(Contour contour) {
        List<Point3d> pts = new ArrayList<>();
        if (contour == null) {
            return pts;
        }
        if (contour.getStartPoint() != null) {
            pts.add(Points.ermPointToPoint3d(contour.getStartPoint()));
        }
        if (contour.getSegments() != null) {
            for (Segment s : contour.getSegments()) {
                if (s != null && s.getEndPoint() != null) {
                    pts.add(Points.ermPointToPoint3d(s.getEndPoint()));
                }
            }
        }
        return pts;
    }

    private static List<Point3d> points(Contour contour, Transform3D transform, boolean close) {
        List<Point3d> pts = points(contour);
        if (transform != null) {
            for (Point3d p : pts) {
                transform.transform(p);
            }
        }
        if (close && pts.size() > 2 && pts.get(0).distance(pts.get(pts.size() - 1)) > Vectors.NUMTOL) {
            pts.add(new Point3d(pts.get(0)));
        }
        return pts;
    }

    /** The contour as polygon, moved by the offset (none for null). */
    public static Polygon ermContour2Polygon(Contour contour, Vector3d offset) {
        List<Point3d> pts = points(contour);
        if (offset != null) {
            for (Point3d p : pts) {
                p.add(offset);
            }
        }
        return new Polygon(pts, false, contour == null ? new org.bradetia.binding.POID[0]
                : new org.bradetia.binding.POID[] { contour.getPOID() });
    }

    /**
     * The contour as polyline.
     *
     * @param transform applied to the points (none for null)
     * @param close whether an open contour is closed by repeating its start point
     */
    public static PLine ermContour2PLine(Contour contour, Transform3D transform, boolean close) {
        return new PLine(points(contour, transform, close), false,
                contour == null ? new org.bradetia.binding.POID[0] : new org.bradetia.binding.POID[] { contour.getPOID() });
    }

    /** The contour as curve of straight segments (transform and close as for the polyline). */
    public static Curve ermContour2Curve(Contour contour, Transform3D transform, boolean close) {
        List<Point3d> pts = points(contour, transform, close);
        double[] c = new double[pts.size() * 3];
        for (int i = 0; i < pts.size(); i++) {
            c[3 * i] = pts.get(i).x;
            c[3 * i + 1] = pts.get(i).y;
            c[3 * i + 2] = pts.get(i).z;
        }
        return new Curve(c);
    }

    /** The length of the contour. */
    public static double getLength(Contour contour) {
        return new PLine(points(contour), false).getLength();
    }

    /** The contour that defines the geometry (a curve geometry), or null. */
    public static Contour getGeometryAsContour(Geometry geometry) {
        if (geometry instanceof CurveGeometry) {
            return ((CurveGeometry) geometry).getDefinition();
        }
        return null;
    }
}
