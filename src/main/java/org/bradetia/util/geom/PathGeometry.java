package org.bradetia.util.geom;

import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.util.List;

import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;

import org.bradetia.binding.erm.Contour;

/**
 * Model contours as 2D shapes (x and y of the points).
 */
public final class PathGeometry {

    private PathGeometry() {
    }

    public static Path2D createPath(Contour contour) {
        return createPath(contour, null);
    }

    /** The contour's points (transformed, if a transformation is given) as path in the xy plane. */
    public static Path2D createPath(Contour contour, Transform3D transform) {
        Path2D.Double path = new Path2D.Double();
        List<Point3d> pts = Contours.points(contour);
        for (int i = 0; i < pts.size(); i++) {
            Point3d p = pts.get(i);
            if (transform != null) {
                transform.transform(p);
            }
            if (i == 0) {
                path.moveTo(p.x, p.y);
            } else {
                path.lineTo(p.x, p.y);
            }
        }
        if (pts.size() > 2 && pts.get(0).distance(pts.get(pts.size() - 1)) <= Vectors.NUMTOL) {
            path.closePath();
        }
        return path;
    }

    /**
     * The contour as line (xy plane) when all its points lie on the straight line from its first
     * to its last point, else null.
     */
    public static Line2D isLine(Contour contour) {
        List<Point3d> pts = Contours.points(contour);
        if (pts.size() < 2) {
            return null;
        }
        Line3D line = new Line3D(pts.get(0), pts.get(pts.size() - 1));
        if (line.getLength() <= Vectors.NUMTOL) {
            return null;
        }
        for (Point3d p : pts) {
            if (!line.isPointOnLine(p, Vectors.NUMTOL)) {
                return null;
            }
        }
        return new Line2D.Double(pts.get(0).x, pts.get(0).y, pts.get(pts.size() - 1).x, pts.get(pts.size() - 1).y);
    }
}
