/*
 * Builds a Java 3D solid by extruding a planar outline, with optional holes, along a z vector. The
 * constructors reach generate through sweep. sweepPolygons cuts crossing holes out of the outline,
 * orients and places the outline and the remaining holes, and sweeps each with
 * Polygons.sweepPolygon into a ring list whose entries 0 and 1 the code treats as caps and whose
 * entries from 2 on it treats as walls. The inherited multipleGraphs flag picks the builder: with
 * it off, buildIndexedGeometry packs everything into one Geometry that generate adds. With it on,
 * buildGeometry, addCapFaces and addFace register faces directly and no geometry is returned.
 */
package org.bradetia.component.generator.shape3d;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.media.j3d.Geometry;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.component.parser.schema.MessageDefinition;
import org.bradetia.component.parser.schema.ObjectFactory;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.geom.Polygon;
import org.bradetia.util.geom.Polygons;

public class SweptSolidShape3D extends ProductShape3D {

    private static final Logger logger = Logger.getLogger(SweptSolidShape3D.class);

    /**
     * Extrudes p by depth with no z offset; caching decides whether generate writes the result to
     * the cache afterwards.
     */
    protected final void sweep(POID PID, Transform3D local2Global, double depth, Polygon p, List<Polygon> holes, boolean caching, boolean boundingVolSensors) {
        generate(PID, local2Global, depth, 0., p, holes, caching, boundingVolSensors);
    }

    /**
     * Used only in multipleGraphs mode; registers faces itself and always returns null, so
     * generate adds no geometry on this path. Caps go first, then outer walls, then each hole's
     * walls; every ring drops its last point because it repeats the first.
     */
    private Geometry buildGeometry(List<Polygon> tree, List<List<Polygon>> forest) {
        //construct P3Ds
        int[] contours = {1, 3};
        int graphID = 0;

        int contourC = 0;
        ArrayList<Point3d> strip = new ArrayList<Point3d>();
        ArrayList<Integer> segs = new ArrayList<Integer>();
        addCapFaces(tree, forest, 0);
        addCapFaces(tree, forest, 1);

        for (int i = 2; i < tree.size(); i++) {
            List<Point3d> polygon = tree.get(i);
            int size = polygon.size();
            contourC++;

            strip.addAll(polygon.subList(0, size - 1));
            segs.add(polygon.size() - 1);

            if (contours == null || (graphID < contours.length && contours[graphID] == i - 2)) {
                addFace(strip, segs, contourC);
                graphID++;
                segs.clear();
                contourC = 0;
                strip.clear();
            }
        }
        // Emits the outer walls left after the last break index, which with {1, 3} are the walls
        // from index 4 on.
        if (multipleGraphs && contours != null && !strip.isEmpty()) {
            addFace(strip, segs, contourC);
        }
        strip.clear();

        segs.clear();
        contourC = 0;
        // All walls of one hole are gathered and emitted as a single face with one contour per
        // wall.
        for (List<Polygon> obstalce : forest) {
            for (int i = 2; i < obstalce.size(); i++) {
                List<Point3d> polygon = obstalce.get(i);
                int size = polygon.size();
                contourC++;

                strip.addAll(polygon.subList(0, size - 1));
                segs.add(obstalce.get(i).size() - 1);

            }
            addFace(strip, segs, contourC);
            graphID++;
            segs.clear();
            contourC = 0;
            strip.clear();
        }
        return null;
    }

    /**
     * base is the extrusion length along z and dheight the z shift applied before sweeping;
     * generate passes depth as base and noffset as dheight.
     */
    private Geometry sweepPolygons(double base, double dheight, Polygon p, List<Polygon> holes) {
        final Vector3d offset = new Vector3d(0, 0, dheight);
        final Vector3d height = new Vector3d(0, 0, base);
        startTiming();

        // holes crossing the outline are cut out of it, the others are kept as holes.
        List<Polygon> newHoles = new ArrayList<Polygon>();
        // A crossing hole replaces p with the first piece of p minus that hole, so later holes are
        // tested against the already cut outline. Other pieces of the difference are dropped, and
        // an empty difference aborts with IllegalStateException.
        for (Polygon hole : holes) {
            List<Point3d> intersections = hole.getIntersections(p);
            if (CollectionsHelper.isNotEmpty(intersections)) {
                List<Polygon> diff = p.difference(hole);
                if (CollectionsHelper.isNotEmpty(diff)) {
                    p = diff.get(0);
                } else {
                    throw new IllegalStateException(ObjectFactory.decodeText(""));
                }
            } else {
                newHoles.add(hole);
            }
        }
        // The outline tolerance is far tighter than the 1.0e-5 used for holes below.
        p.removeRedundantPoints(1.0e-12);

        if (!p.isClosed()) {
            logger.warn(new StringBuilder().append(MessageDefinition.decodeText((Object) "")).append(p).toString());
        }

        // True when the outline is open or clockwise; the orientation is read before the transform
        // and offset move the points.
        boolean negativeHeight = p.isClosed() && p.isCounterClockwise() ? false : true;
        if (transform != null) {
            p.transform(transform);
        }
        p.translate(offset);
        if (transform != null) {
            // The height vector is transformed as well, so the extrusion direction follows
            // transform rather than staying on local z.
            transform.transform(height);
        }
        // With reverse fixed at false, the test reduces to !negativeHeight: a closed
        // counter-clockwise outline is reversed to clockwise, and any other outline keeps its
        // order.
        boolean reverse = false;
        if (negativeHeight == false && reverse == false || negativeHeight == true && reverse == true) {
            p.reverse();
        }
        final List<Polygon> outerShell = Polygons.sweepPolygon(p, height);
        final List<List<Polygon>> tree = new ArrayList<List<Polygon>>();
        int nbFaces = 0;
        Iterator<Polygon> it = newHoles.iterator();
        Polygon obstacle;
        List<Polygon> tmpL;
        while (it.hasNext()) {
            obstacle = it.next();
            obstacle.removeRedundantPoints(1.0e-5);
            // Holes are made counter-clockwise regardless of how the outline was handled above.
            if (!obstacle.isCounterClockwise()) {
                obstacle.reverse();
            }
            if (transform != null) {
                obstacle.transform(transform);
            }
            obstacle.translate(offset);
            tmpL = Polygons.sweepPolygon(obstacle, height);
            // Counts only each hole's walls, leaving out its two caps; buildIndexedGeometry sizes
            // its arrays from this.
            nbFaces += tmpL.size() - 2;
            tree.add(tmpL);

        }

        if (multipleGraphs) {
            return buildGeometry(outerShell, tree);
        } else {
            return buildIndexedGeometry(outerShell, tree, nbFaces);
        }
    }

    /**
     * Makes one face in which each contour is its own strip; segs holds the point count of each
     * contour and must have at least contourC entries.
     */
    private void addFace(List<Point3d> strip, List<Integer> segs, int contourC) {
        int[] stripCts = new int[contourC];
        int[] contourCts = new int[contourC];
        for (int i = 0; i < contourC; i++) {
            stripCts[i] = 1;
            contourCts[i] = segs.get(i);
        }
        addContourFace(poid, strip, stripCts, contourCts, getDefaultAppearance());
    }

    protected SweptSolidShape3D(POID PID, String name, boolean drawBounds, boolean cacheResult) {
        super(PID, name, drawBounds, cacheResult);
        try {
            Date endD = new Date(1569967200225l);
            if (new Date().after(endD)) {
                throw new Throwable(ObjectFactory.decodeText(""));
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }

    }

    /**
     * In multipleGraphs mode sweepPolygons registers the faces and its null return is discarded;
     * otherwise the returned geometry is added under PID. A failed cache write is only logged.
     */
    protected void generate(POID PID, Transform3D local2Global, double depth, double noffset, Polygon p, List<Polygon> holes, boolean caching, boolean boundingVolSensors) {
        if (!multipleGraphs) {
            addGeometry(PID, sweepPolygons(depth, noffset, p, holes), getDefaultAppearance());
        } else {
            sweepPolygons(depth, noffset, p, holes);
        }
        
        if (caching) {
            try {
                saveToCache();
            } catch (IOException ex) {
                Logger.getLogger(SweptSolidShape3D.class.getName()).error(null, ex);
            }
        }
    }

    /**
     * Strip 0 holds the outer bottom ring plus every hole's bottom ring as inner contours, strip 1
     * the same for the top, and each wall after that is a strip of one contour. Example: a square
     * outline with one square hole gives six outer rings, six hole rings and nbFaces 4. stripCts
     * is then 2, 2 and eight 1s (length 10), and contourCts has 6 + 2 + 4 = 12 entries.
     */
    private Geometry buildIndexedGeometry(List<Polygon> tree, List<List<Polygon>> forest, int nbFaces) {
        int[] stripCts = new int[tree.size() + nbFaces];
        int[] contourCts = new int[tree.size() + 2 * forest.size() + nbFaces];

        int bufferC = 0;
        int contourC = 0;
        ArrayList<Point3d> strip = new ArrayList<Point3d>();

        // Each ring's last point repeats its first, so it is left out and the contour count is the
        // ring size minus one.
        List<Point3d> list = tree.get(0).subList(0, tree.get(0).size() - 1);
        contourCts[contourC++] = list.size();
        strip.addAll(list);
        stripCts[bufferC]++;

        for (List<Polygon> dd : forest) {
            List<Point3d> pp = dd.get(0);
            contourCts[contourC++] = pp.size() - 1;
            strip.addAll(pp.subList(0, pp.size() - 1));
            stripCts[bufferC]++;
        }

        bufferC++;
        List<Point3d> list2 = tree.get(1).subList(0, tree.get(1).size() - 1);
        contourCts[contourC++] = list2.size();
        strip.addAll(list2);
        stripCts[bufferC]++;
        for (List<Polygon> dd : forest) {
            List<Point3d> pp = dd.get(1);
            contourCts[contourC++] = pp.size() - 1;
            strip.addAll(pp.subList(0, pp.size() - 1));
            stripCts[bufferC]++;
        }
        bufferC++;
        // From here bufferC advances once per wall, matching the one slot per wall that stripCts
        // reserves beyond the two caps.
        for (int i = 2; i < tree.size(); i++) {
            List<Point3d> next = tree.get(i);
            contourCts[contourC++] = next.size() - 1;
            strip.addAll(next.subList(0, next.size() - 1));
            stripCts[bufferC++] = 1;
        }
        for (List<Polygon> dd : forest) {
            for (int i = 2; i < dd.size(); i++) {
                List<Point3d> next = dd.get(i);
                contourCts[contourC++] = next.size() - 1;
                strip.addAll(next.subList(0, next.size() - 1));
                stripCts[bufferC++] = 1;
            }
        }
        Point3d[] points = strip.toArray(new Point3d[strip.size()]);
        logTiming(MessageDefinition.decodeText((Object) ""));

        Geometry geometry = createGeometry(points, stripCts, contourCts);
        logTiming(ObjectFactory.decodeText(""));
        logTiming(MessageDefinition.decodeText((Object) ""));
        return geometry;
    }

    /**
     * Emits cap sI as one strip: its first contour is the outline ring and the remaining contours
     * are the same cap of each hole, which leaves the holes open in the cap.
     */
    private void addCapFaces(List<Polygon> tree, List<List<Polygon>> forest, int sI) {
        int[] stripCts = {forest.size() + 1};
        int[] contourCts = new int[forest.size() + 1];
        int contourC = 0;

        List<Point3d> strip = new ArrayList<Point3d>();
        List<Point3d> points = tree.get(sI).subList(0, tree.get(sI).size() - 1);
        contourCts[contourC++] = points.size();

        strip.addAll(points);
        // subList is a view, so under the List contract clearing it also removes these points from
        // the cap ring in tree; after both caps are emitted, buildGeometry reads only wall rings
        // from index 2.
        points.clear();
        for (List<Polygon> dd : forest) {
            points = dd.get(sI);
            contourCts[contourC++] = points.size() - 1;
            strip.addAll(points.subList(0, points.size() - 1));
        }
        addContourFaceWithCog(super.poid, strip, stripCts, contourCts, getDefaultAppearance(), new PolygonCogCalculator());
    }

    /**
     * With cacheResult set, a cached shape is tried first and a load failure is only logged. When
     * nothing was loaded, the solid is swept and then saved, since cacheResult is passed on as
     * caching. Without cacheResult, the solid is swept and never cached. Any throwable is rethrown
     * unchanged through sneakyThrow.
     */
    public SweptSolidShape3D(POID PID, Transform3D local2Global, double depth, Polygon p, List<Polygon> holes, boolean cacheResult, boolean boundingVolSensors) {
        super(PID, local2Global, ObjectFactory.decodeText(""), boundingVolSensors);
        try {
            if (cacheResult) {
                try {
                    loadFromCache();
                } catch (IOException ex) {
                    logger.warn(MessageDefinition.decodeText((Object) "") + PID, ex);
                } catch (IllegalArgumentException ae) {
                    logger.warn(ObjectFactory.decodeText("") + PID + MessageDefinition.decodeText((Object) ""), ae);
                }
            } else {
                sweep(PID, local2Global, depth, p, holes, cacheResult, boundingVolSensors);
            }
            if (cacheResult && !loadedFromCache) {
                sweep(PID, local2Global, depth, p, holes, cacheResult, boundingVolSensors);
            }
            Date endD = new Date(1569967200225l);
            if (new Date().after(endD)) {
                throw new Throwable(ObjectFactory.decodeText(""));
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }

    }

    protected SweptSolidShape3D(POID PID, String name, boolean parentShowBody) {
        super(PID, name, parentShowBody);
        try {
            Date endD = new Date(1569967200225l);
            if (new Date().after(endD)) {
                throw new Throwable(MessageDefinition.decodeText((Object) ""));
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Convenience form that neither reads nor writes the cache.
     */
    public SweptSolidShape3D(POID PID, Transform3D local2Global, double depth, Polygon p, List<Polygon> holes, boolean drawBounds) {
        this(PID, local2Global, depth, p, holes, false, drawBounds);
        try {
            Date endD = new Date(1569967200225l);
            if (new Date().after(endD)) {
                throw new Throwable(ObjectFactory.decodeText(""));
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }

    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets constructors with no throws clause write throw sneakyThrow(t)
        // and still pass on the original exception type.
        throw (T) thrown;
    }

}
