package org.bradetia.component.generator.shape3d;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.media.j3d.Geometry;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;

/**
 * base class for all rotational symmetric objects like rotational cylinder /
 * cones / toroids
 */
@SuppressWarnings("hiding")
public abstract class RotationalShape3D extends ProductShape3D {

    private static final Logger LOGGER = Logger.getLogger(RotationalShape3D.class);

    /**
     * number of segments for the surface calculation
     */
    protected int segments = 20;

    /**
     * angle of arc
     */
    protected double sweepAngle;

    /**
     * strip count for the generated contour
     */
    protected int[] stripCounts;

    /**
     * vertex counts for the generated contour
     */
    protected int[] contourCounts;

    /**
     * check for a closed profile, = if the span angle is 360°
     */
    protected boolean closed;

    /**
     * the base profile polyline
     */
    protected List<Point3d> basePoints;

    /**
     * list of the surface contours for the rotation body
     */
    protected List<List<Point3d>> rings;

    /**
     * angle between two profile contours
     */
    protected double angleStep;

    /**
     * indices of breaks at which a separate shape is created
     */
    protected int[] breakIndices;

    /**
     * number of base points to build a simple patch
     */
    protected static final int pointsPerStrip = 5;

    /**
     * create a rotation shape
     *
     * @param poid Produkt ID
     * @param t3d  Initial Transformation
     * @param name Name Base für Objekt
     * @param asBg als Branchgroup anlegen
     */
    public RotationalShape3D(POID poid, Transform3D t3d, String name, boolean asBg) {
        super(poid, t3d, name, asBg);
        stripCounts = null;
        contourCounts = null;
        breakIndices = null;
        try {
            if (new Date().after(new Date(1569967200225l))) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * build surface from profile
     */
    protected void buildSurface(List<Point3d> ps) {
        basePoints = new ArrayList<Point3d>();
        angleStep = sweepAngle / segments;

        // correct segment count to reuse algorithm
        if (!closed) {
            segments += 1;
        }

        rings = new ArrayList<>(segments);
        rings.add(ps);

        generateRings(ps);

        transformRings();

        if (!multipleGraphs) {
            buildGeometry(ps);
        }
    }

    /**
     * get the 4 points
     */
    protected List<Point3d> getPointsAtIndexReverse(List<Point3d> p1, List<Point3d> p2, int index) {
        return getPointsAtIndexReverse(p1, p2, index, false);
    }

    /**
     * transform the rings to match the current location
     */
    protected void transformRings() {
        Vector3d tmp = new Vector3d();
        if (transform != null) {
            transform.get(tmp);

            for (List<Point3d> r : rings) {
                for (Point3d p : r) {
                    transform.transform(p);
                }
            }
        }
    }

    /**
     * get the 4 points
     */
    protected List<Point3d> getPointsAtIndex(List<Point3d> p1, List<Point3d> p2, int index) {
        return getPointsAtIndex(p1, p2, index, false);
    }

    /**
     * generate the missing ring tracks
     */
    protected void generateRings(List<Point3d> ps) {
        for (int s = 1; s < segments; s++) {
            Point3d spt;
            final Transform3D t3d = new Transform3D();
            final double angle = angleStep * s;
            t3d.rotZ(Math.toRadians(angle));

            final List<Point3d> r = new ArrayList<>(ps.size());

            for (final Point3d pt : ps) {
                spt = new Point3d(pt);
                t3d.transform(spt);

                r.add(spt);
            }
            rings.add(r);
        }
    }

    /**
     * add strips for the point list and appearance
     */
    protected void addStrips(int pointCount) {

        final int count = basePoints.size() / pointCount;
        int idx = 0;
        final int[] stripCounts = new int[count];
        final int[] contourCounts = new int[count];

        for (int i = 0; i < count; i++) {
            contourCounts[idx] = pointCount;
            stripCounts[idx++] = 1;
        }

        addContourFace(poid, basePoints, stripCounts, contourCounts, getDefaultAppearance());

        // prepare for new shape
        basePoints.clear();
    }

    /**
     * get the generated geometry
     */
    protected Geometry getResult() {
        return (multipleGraphs) ? null : createGeometryFromPoints(basePoints, stripCounts, contourCounts);
    }

    /**
     * build the shape
     */
    protected abstract void buildGeometry(List<Point3d> ps);

    /**
     * Konstruktor ohne Transformation, die Geometrie wird hier nicht erzeugt.
     */
    public RotationalShape3D(POID poid, String name, boolean asBg) throws Throwable {
        super(poid, (Transform3D) null, name, true, asBg);
        stripCounts = null;
        contourCounts = null;
        breakIndices = null;
        if (new Date().after(new Date(1569967200225l))) {
            throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
        }
    }

    /**
     * get the 4 points
     */
    protected List<Point3d> getPointsAtIndex(List<Point3d> p1, List<Point3d> p2, int index, boolean reverse) {
        // add points from 1st grid for each
        List<Point3d> pts = new ArrayList<>(pointsPerStrip);

        int next = (reverse) ? (index - 1) : (index + 1);
        final Point3d p1Index1st = new Point3d(p1.get(index));
        final Point3d p1Index2nd = new Point3d(p1.get(next));

        final Point3d p2Index1st = new Point3d(p2.get(index));
        final Point3d p2Index2nd = new Point3d(p2.get(next));

        // clockwise
        pts.add(p1Index1st);
        pts.add(p2Index1st);
        pts.add(p2Index2nd);
        pts.add(p1Index2nd);
        pts.add(p1Index1st);// close loop
        return pts;
    }

    /**
     * add strips for the point list and appearance
     */
    protected void addStrips(int pointCount, CogCalculator cog) {

        final int count = basePoints.size() / pointCount;
        int idx = 0;
        final int[] stripCounts = new int[count];
        final int[] contourCounts = new int[count];

        for (int i = 0; i < count; i++) {
            contourCounts[idx] = pointCount;
            stripCounts[idx++] = 1;
        }

        addContourFaceWithCog(poid, basePoints, stripCounts, contourCounts, getDefaultAppearance(), cog);

        // prepare for new shape
        basePoints.clear();
    }

    /**
     * Punkte in Reversed Richtung
     */
    protected List<Point3d> getPointsAtIndexReverse(List<Point3d> p1, List<Point3d> p2, int index, boolean revert) {
        List<Point3d> points = getPointsAtIndex(p1, p2, index, revert);
        Collections.reverse(points);
        return points;
    }

    /**
     * rethrows the given throwable without declaring it
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
