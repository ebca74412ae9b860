package org.bradetia.util.geom;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

/**
 * A circular arc in the plane from a start point counter clockwise to an end point around a
 * center (the start and end are taken at the radius of the start point).
 */
public class ArcSegment {

    private final Point2d start;
    private final Point2d end;
    private final Point2d center;

    public ArcSegment(Point2d start, Point2d end, Point2d center) {
        this.start = new Point2d(start);
        this.end = new Point2d(end);
        this.center = new Point2d(center);
    }

    /** The arc approximated by a line of points (z = 0), start and end included. */
    public PLine getApproximatingPLine() {
        double r = start.distance(center);
        double a0 = Math.atan2(start.y - center.y, start.x - center.x);
        double a1 = Math.atan2(end.y - center.y, end.x - center.x);
        double sweep = a1 - a0;
        while (sweep <= 0) {
            sweep += 2 * Math.PI;
        }
        int pieces = Math.max(2, (int) Math.ceil(sweep / (2 * Math.PI) * ArcSegment3D.PIECES_PER_CIRCLE));
        List<Point3d> pts = new ArrayList<>();
        for (int i = 0; i <= pieces; i++) {
            double a = a0 + sweep * i / pieces;
            pts.add(new Point3d(center.x + r * Math.cos(a), center.y + r * Math.sin(a), 0.0));
        }
        pts.set(0, new Point3d(start.x, start.y, 0.0));
        pts.set(pts.size() - 1, new Point3d(end.x, end.y, 0.0));
        return new PLine(pts);
    }
}
