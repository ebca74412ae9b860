package org.bradetia.util.geom;

import java.util.ArrayList;
import java.util.List;

import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * A circular arc from a start to an end point. The third point given is the bulge: the vector
 * from the middle of the chord to the middle of the arc (e.g. (0, r, 0) for the upper half
 * circle from (r, 0, 0) to (-r, 0, 0)).
 */
public class ArcSegment3D extends Segment3D {

    /** The number of straight pieces an arc is approximated by, per full circle. */
    static final int PIECES_PER_CIRCLE = 72;

    private final Point3d start;
    private final Point3d mid;
    private final Point3d end;

    public ArcSegment3D(Point3d start, Point3d end, Vector3d bulge) {
        this.start = new Point3d(start);
        this.end = new Point3d(end);
        this.mid = new Point3d();
        mid.interpolate(start, end, 0.5);
        mid.add(bulge);
    }

    @Override
    public Point3d getStartPoint() {
        return new Point3d(start);
    }

    @Override
    public Point3d getEndPoint() {
        return new Point3d(end);
    }

    @Override
    public double getLength() {
        List<Point3d> pts = getApproximationPoints();
        double l = 0;
        for (int i = 1; i < pts.size(); i++) {
            l += pts.get(i - 1).distance(pts.get(i));
        }
        return l;
    }

    @Override
    public void transform(Transform3D t) {
        t.transform(start);
        t.transform(mid);
        t.transform(end);
    }

    /** The arc through start, mid and end, approximated by points on it. */
    @Override
    List<Point3d> getApproximationPoints() {
        return arcPoints(start, mid, end);
    }

    static List<Point3d> arcPoints(Point3d a, Point3d b, Point3d c) {
        List<Point3d> pts = new ArrayList<>();
        Vector3d ab = new Vector3d();
        ab.sub(b, a);
        Vector3d ac = new Vector3d();
        ac.sub(c, a);
        Vector3d n = new Vector3d();
        n.cross(ab, ac);
        double n2 = n.lengthSquared();
        if (n2 < Vectors.getNUMTOL_SQUARED()) {
            // collinear: a straight piece
            pts.add(new Point3d(a));
            pts.add(new Point3d(c));
            return pts;
        }
        // circle center: a + ((|ac|^2 (n x ab)... ) standard formula
        Vector3d t1 = new Vector3d();
        t1.cross(n, ab);
        t1.scale(ac.lengthSquared());
        Vector3d t2 = new Vector3d();
        t2.cross(ac, n);
        t2.scale(ab.lengthSquared());
        Vector3d off = new Vector3d();
        off.add(t1, t2);
        off.scale(1.0 / (2.0 * n2));
        Point3d center = new Point3d(a);
        center.add(off);
        Vector3d u = new Vector3d();
        u.sub(a, center);
        double r = u.length();
        Vector3d nn = new Vector3d(n);
        nn.normalize();
        Vector3d w = new Vector3d();
        w.cross(nn, u);
        // angle from a to c in the direction a -> b -> c
        Vector3d vc = new Vector3d();
        vc.sub(c, center);
        double angle = Math.atan2(vc.dot(w) / r, vc.dot(u) / r);
        if (angle <= 0) {
            angle += 2 * Math.PI;
        }
        int pieces = Math.max(2, (int) Math.ceil(angle / (2 * Math.PI) * PIECES_PER_CIRCLE));
        for (int i = 0; i <= pieces; i++) {
            double phi = angle * i / pieces;
            Point3d p = new Point3d(center);
            p.scaleAdd(Math.cos(phi), u, p);
            p.scaleAdd(Math.sin(phi), w, p);
            pts.add(p);
        }
        pts.set(0, new Point3d(a));
        pts.set(pts.size() - 1, new Point3d(c));
        return pts;
    }
}
