package org.bradetia.util.geom;

import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.bradetia.binding.ObjectInstance;
import org.bradetia.binding.POID;

/**
 * A plane polygon in space: its points, normally closed (the last point repeats the first).
 * Area operations (intersection, union, difference) are done in the plane of this polygon with
 * {@link java.awt.geom.Area}.
 */
public class Polygon extends PLine {

    private static final long serialVersionUID = 1L;

    private transient ObjectInstance<?> relatedObject;

    public Polygon(Collection<? extends Point3d> points, POID... related) {
        super(points, related);
    }

    public Polygon(Collection<? extends Point3d> points, boolean copy, POID... related) {
        super(points, copy, related);
    }

    /** A copy of the polygon (points copied, same related objects). */
    public Polygon(Polygon other) {
        super(other, true, other.getRelatedPOIDs().toArray(new POID[0]));
        this.relatedObject = other.relatedObject;
    }

    /** The POID of the (first) model object the polygon belongs to, or null. */
    public POID getRelatedObjectPOID() {
        if (relatedObject != null) {
            return relatedObject.getPOID();
        }
        return getRelatedPOIDs().isEmpty() ? null : getRelatedPOIDs().get(0);
    }

    /** The model object the polygon was related to by {@link #setRelatedObject}, or null. */
    public ObjectInstance<?> getRelatedObject() {
        return relatedObject;
    }

    public void setRelatedObject(ObjectInstance<?> object) {
        this.relatedObject = object;
        getRelatedPOIDs().clear();
        if (object != null) {
            getRelatedPOIDs().add(object.getPOID());
        }
    }

    /** The points without the closing point. */
    List<Point3d> vertices() {
        return isClosed() ? subList(0, size() - 1) : this;
    }

    /** The area normal by Newell's method (length = twice the area). */
    private Vector3d newellNormal() {
        List<Point3d> v = vertices();
        Vector3d n = new Vector3d();
        for (int i = 0; i < v.size(); i++) {
            Point3d a = v.get(i);
            Point3d b = v.get((i + 1) % v.size());
            n.x += (a.y - b.y) * (a.z + b.z);
            n.y += (a.z - b.z) * (a.x + b.x);
            n.z += (a.x - b.x) * (a.y + b.y);
        }
        return n;
    }

    /**
     * The plane of the polygon (through its first point, oriented by its sense of rotation).
     *
     * @throws IllegalStateException for a degenerate polygon
     */
    public Plane getPlane() {
        Vector3d n = newellNormal();
        if (n.length() < Vectors.getNUMTOL_SQUARED() || size() < 3) {
            throw new IllegalStateException("polygon has no plane: " + this);
        }
        n.normalize();
        Vector3d u = new Vector3d();
        List<Point3d> v = vertices();
        for (int i = 1; i < v.size() && u.length() < Vectors.NUMTOL; i++) {
            u.sub(v.get(i), v.get(0));
        }
        Vector3d w = new Vector3d();
        w.cross(n, u);
        return new Plane(v.get(0), u, w);
    }

    /** The area of the polygon in its plane. */
    public double getArea3D() {
        return newellNormal().length() / 2.0;
    }

    /** The signed area of the polygon projected onto the xy plane (positive when counter clockwise). */
    public double getSignedArea() {
        List<Point3d> v = vertices();
        double a = 0;
        for (int i = 0; i < v.size(); i++) {
            Point3d p = v.get(i);
            Point3d q = v.get((i + 1) % v.size());
            a += p.x * q.y - q.x * p.y;
        }
        return a / 2.0;
    }

    /** Whether the points run counter clockwise seen from +z. */
    public boolean isCounterClockwise() {
        return getSignedArea() > 0;
    }

    /** The centroid of the polygon's area. */
    public Point3d getCenter() {
        Plane plane = getPlane();
        List<Point3d> v = vertices();
        double a = 0;
        double cx = 0;
        double cy = 0;
        for (int i = 0; i < v.size(); i++) {
            Point2d p = plane.toLocal(v.get(i));
            Point2d q = plane.toLocal(v.get((i + 1) % v.size()));
            double cross = p.x * q.y - q.x * p.y;
            a += cross;
            cx += (p.x + q.x) * cross;
            cy += (p.y + q.y) * cross;
        }
        if (Math.abs(a) < Vectors.getNUMTOL_SQUARED()) {
            return super.getCog();
        }
        return plane.toGlobal(cx / (3 * a), cy / (3 * a));
    }

    @Override
    public Point3d getCog() {
        return size() < 3 ? super.getCog() : getCenter();
    }

    /** The polygon projected onto the plane. */
    public Polygon project(Plane plane) {
        List<Point3d> pts = new ArrayList<>();
        for (Point3d p : this) {
            pts.add(plane.project(p));
        }
        Polygon result = new Polygon(pts, false, getRelatedPOIDs().toArray(new POID[0]));
        result.relatedObject = relatedObject;
        return result;
    }

    private Path2D toPath(Plane plane) {
        Path2D.Double path = new Path2D.Double();
        List<Point3d> v = vertices();
        for (int i = 0; i < v.size(); i++) {
            Point2d p = plane.toLocal(v.get(i));
            if (i == 0) {
                path.moveTo(p.x, p.y);
            } else {
                path.lineTo(p.x, p.y);
            }
        }
        path.closePath();
        return path;
    }

    /** Whether the point (projected onto the plane) lies inside or on the border. */
    public boolean isPointInside(Point3d p) {
        return isPointInside(p, Vectors.NUMTOL);
    }

    /** Whether the point (projected onto the plane) lies inside, or within the distance of the border. */
    public boolean isPointInside(Point3d p, double tolerance) {
        Plane plane = getPlane();
        Point2d q = plane.toLocal(p);
        if (toPath(plane).contains(q.x, q.y)) {
            return true;
        }
        return distanceTo(plane.project(p)) <= tolerance;
    }

    /** Whether all points of the line lie inside the polygon. */
    public boolean isPLineInside(PLine line) {
        for (Point3d p : line) {
            if (!isPointInside(p)) {
                return false;
            }
        }
        return true;
    }

    /** The points where the edges of this polygon cross the line's pieces. */
    public List<Point3d> getIntersections(PLine line) {
        List<Point3d> result = new ArrayList<>();
        for (Line3D a : getLines()) {
            for (Line3D b : line.getLines()) {
                Point3d x = a.intersectAt(b);
                if (x != null && result.stream().noneMatch(r -> r.distance(x) <= Vectors.NUMTOL)) {
                    result.add(x);
                }
            }
        }
        return result;
    }

    /** The parts of the line that lie on edges of the polygon (within the squared tolerance). */
    public List<Line3D> getOverlap(Line3D line, double toleranceSquared) {
        List<Line3D> result = new ArrayList<>();
        for (Line3D edge : getLines()) {
            Line3D o = edge.getOverlap(line, toleranceSquared);
            if (o != null) {
                result.add(o);
            }
        }
        return result;
    }

    /** The shortest vector from the point to the border of the polygon. */
    public Vector3d getShortestDistanceVector(Point3d p) {
        Vector3d best = null;
        for (Line3D l : getLines()) {
            Vector3d v = l.getShortestDistanceVector(p);
            if (best == null || v.lengthSquared() < best.lengthSquared()) {
                best = v;
            }
        }
        return best == null ? new Vector3d() : best;
    }

    private List<Polygon> areaOperation(Collection<Polygon> others, int op) {
        Plane plane = getPlane();
        Area area = new Area(toPath(plane));
        for (Polygon o : others) {
            Area b = new Area(o.project(plane).toPath(plane));
            switch (op) {
            case 0:
                area.intersect(b);
                break;
            case 1:
                area.add(b);
                break;
            default:
                area.subtract(b);
            }
        }
        return fromArea(area, plane);
    }

    private List<Polygon> fromArea(Area area, Plane plane) {
        double cut = holeMiddleX(area);
        if (!Double.isNaN(cut)) {
            Rectangle2D b = area.getBounds2D();
            Area left = new Area(new Rectangle2D.Double(b.getMinX(), b.getMinY(), cut - b.getMinX(), b.getHeight()));
            Area right = new Area(area);
            right.subtract(left);
            left.intersect(area);
            List<Polygon> parts = fromArea(left, plane);
            parts.addAll(fromArea(right, plane));
            return parts;
        }
        List<Polygon> result = new ArrayList<>();
        List<Point3d> current = null;
        double[] c = new double[6];
        for (PathIterator it = area.getPathIterator(null); !it.isDone(); it.next()) {
            int type = it.currentSegment(c);
            if (type == PathIterator.SEG_MOVETO) {
                current = new ArrayList<>();
                current.add(plane.toGlobal(c[0], c[1]));
            } else if (type == PathIterator.SEG_LINETO && current != null) {
                current.add(plane.toGlobal(c[0], c[1]));
            } else if (type == PathIterator.SEG_CLOSE && current != null) {
                if (current.size() > 2) {
                    current.add(new Point3d(current.get(0)));
                    Polygon p = new Polygon(current, false, getRelatedPOIDs().toArray(new POID[0]));
                    p.removeRedundantPoints(Vectors.NUMTOL);
                    if (p.getArea3D() > Vectors.getNUMTOL_SQUARED()) {
                        result.add(p);
                    }
                }
                current = null;
            }
        }
        return result;
    }

    /** The middle x of a hole of the area (a loop turning against the largest loop), or NaN if there is none. */
    private static double holeMiddleX(Area area) {
        List<double[]> loops = new ArrayList<>();
        double[] loop = null;
        double bestAbs = 0, bestSign = 0, x0 = 0, y0 = 0, px = 0, py = 0;
        double[] c = new double[6];
        for (PathIterator it = area.getPathIterator(null); !it.isDone(); it.next()) {
            int type = it.currentSegment(c);
            if (type == PathIterator.SEG_MOVETO) {
                loop = new double[] { 0, c[0], c[0] };
                x0 = px = c[0];
                y0 = py = c[1];
            } else if (type == PathIterator.SEG_LINETO && loop != null) {
                loop[0] += px * c[1] - c[0] * py;
                loop[1] = Math.min(loop[1], c[0]);
                loop[2] = Math.max(loop[2], c[0]);
                px = c[0];
                py = c[1];
            } else if (type == PathIterator.SEG_CLOSE && loop != null) {
                loop[0] += px * y0 - x0 * py;
                loops.add(loop);
                if (Math.abs(loop[0]) > bestAbs) {
                    bestAbs = Math.abs(loop[0]);
                    bestSign = Math.signum(loop[0]);
                }
                loop = null;
            }
        }
        for (double[] l : loops) {
            if (l[0] * bestSign < 0 && Math.abs(l[0]) / 2 > Vectors.getNUMTOL_SQUARED()) {
                return (l[1] + l[2]) / 2;
            }
        }
        return Double.NaN;
    }

    /** The parts common to this polygon and the other (in the plane of this one). */
    public List<Polygon> intersection(Polygon other) {
        return areaOperation(java.util.Collections.singletonList(other), 0);
    }

    /** The outlines of the union of this polygon and the other. */
    public List<Polygon> union(Polygon other) {
        return areaOperation(java.util.Collections.singletonList(other), 1);
    }

    /** The outlines of the union of this polygon and the others. */
    public List<Polygon> union(List<Polygon> others) {
        return areaOperation(others, 1);
    }

    /** The parts of this polygon outside the other. */
    public List<Polygon> difference(Polygon other) {
        return areaOperation(java.util.Collections.singletonList(other), 2);
    }

    /** The convex hull of the points, in the plane of the polygon, counter clockwise and closed. */
    public Polygon getConvexHull() {
        Plane plane = getPlane();
        List<Point2d> pts = new ArrayList<>();
        for (Point3d p : vertices()) {
            pts.add(plane.toLocal(p));
        }
        List<Point2d> hull = convexHull(pts);
        List<Point3d> result = new ArrayList<>();
        for (Point2d p : hull) {
            result.add(plane.toGlobal(p.x, p.y));
        }
        result.add(new Point3d(result.get(0)));
        return new Polygon(result, false, getRelatedPOIDs().toArray(new POID[0]));
    }

    static List<Point2d> convexHull(List<Point2d> input) {
        List<Point2d> pts = new ArrayList<>(input);
        pts.sort((a, b) -> a.x != b.x ? Double.compare(a.x, b.x) : Double.compare(a.y, b.y));
        int n = pts.size();
        if (n < 3) {
            return pts;
        }
        Point2d[] h = new Point2d[2 * n];
        int k = 0;
        for (int i = 0; i < n; i++) {
            while (k >= 2 && cross(h[k - 2], h[k - 1], pts.get(i)) <= 0) {
                k--;
            }
            h[k++] = pts.get(i);
        }
        for (int i = n - 2, t = k + 1; i >= 0; i--) {
            while (k >= t && cross(h[k - 2], h[k - 1], pts.get(i)) <= 0) {
                k--;
            }
            h[k++] = pts.get(i);
        }
        List<Point2d> hull = new ArrayList<>();
        for (int i = 0; i < k - 1; i++) {
            hull.add(h[i]);
        }
        return hull;
    }

    private static double cross(Point2d o, Point2d a, Point2d b) {
        return (a.x - o.x) * (b.y - o.y) - (a.y - o.y) * (b.x - o.x);
    }

    /** The smallest rectangle (by area) around the polygon, in its plane. */
    public Rectangle getMinimumBoundingRect() {
        Plane plane = getPlane();
        List<Point2d> pts = new ArrayList<>();
        for (Point3d p : vertices()) {
            pts.add(plane.toLocal(p));
        }
        List<Point2d> hull = convexHull(pts);
        double bestArea = Double.MAX_VALUE;
        double[] best = null;
        for (int i = 0; i < hull.size(); i++) {
            Point2d a = hull.get(i);
            Point2d b = hull.get((i + 1) % hull.size());
            double ex = b.x - a.x;
            double ey = b.y - a.y;
            double len = Math.hypot(ex, ey);
            if (len < Vectors.NUMTOL) {
                continue;
            }
            ex /= len;
            ey /= len;
            double minU = Double.MAX_VALUE, maxU = -Double.MAX_VALUE, minV = Double.MAX_VALUE, maxV = -Double.MAX_VALUE;
            for (Point2d p : hull) {
                double u = p.x * ex + p.y * ey;
                double v = -p.x * ey + p.y * ex;
                minU = Math.min(minU, u);
                maxU = Math.max(maxU, u);
                minV = Math.min(minV, v);
                maxV = Math.max(maxV, v);
            }
            double area = (maxU - minU) * (maxV - minV);
            if (area < bestArea) {
                bestArea = area;
                best = new double[] { ex, ey, minU, maxU, minV, maxV };
            }
        }
        if (best == null) {
            throw new IllegalStateException("polygon has no extent: " + this);
        }
        double ex = best[0], ey = best[1];
        double[][] corners = { { best[2], best[4] }, { best[3], best[4] }, { best[3], best[5] }, { best[2], best[5] } };
        List<Point3d> result = new ArrayList<>();
        for (double[] c : corners) {
            double x = c[0] * ex - c[1] * ey;
            double y = c[0] * ey + c[1] * ex;
            result.add(plane.toGlobal(x, y));
        }
        return new Rectangle(result, best[3] - best[2], best[5] - best[4]);
    }

    /**
     * The polygon with each edge moved outwards by the distance (in its plane); the corners are
     * where the moved edges meet.
     */
    public Polygon offsetLines(double distance) {
        Plane plane = getPlane();
        List<Point2d> v = new ArrayList<>();
        for (Point3d p : vertices()) {
            v.add(plane.toLocal(p));
        }
        int n = v.size();
        double orientation = 0;
        for (int i = 0; i < n; i++) {
            Point2d p = v.get(i), q = v.get((i + 1) % n);
            orientation += p.x * q.y - q.x * p.y;
        }
        double sign = orientation >= 0 ? 1 : -1;
        List<Point3d> result = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            Point2d prev = v.get((i - 1 + n) % n), cur = v.get(i), next = v.get((i + 1) % n);
            double[] n1 = outward(prev, cur, sign);
            double[] n2 = outward(cur, next, sign);
            double bx = n1[0] + n2[0], by = n1[1] + n2[1];
            double dot = 1 + n1[0] * n2[0] + n1[1] * n2[1];
            double f = dot < Vectors.NUMTOL ? distance : distance / dot;
            result.add(plane.toGlobal(cur.x + bx * f, cur.y + by * f));
        }
        result.add(new Point3d(result.get(0)));
        Polygon p = new Polygon(result, false, getRelatedPOIDs().toArray(new POID[0]));
        p.relatedObject = relatedObject;
        return p;
    }

    private static double[] outward(Point2d a, Point2d b, double sign) {
        double dx = b.x - a.x, dy = b.y - a.y;
        double l = Math.hypot(dx, dy);
        if (l < Vectors.NUMTOL) {
            return new double[] { 0, 0 };
        }
        return new double[] { sign * dy / l, -sign * dx / l };
    }
}
