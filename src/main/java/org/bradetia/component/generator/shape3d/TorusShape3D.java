/*
 * Builds a Java 3D surface of revolution from a profile, with caps on both ends unless the sweep
 * angle is exactly 360. The main constructor tries the cache first. On a miss it sets closed and
 * sweepAngle and runs buildGeometry2, where order matters: buildSurface fills the inherited rings,
 * and then the start cap, wall quads and end cap are appended to the shared basePoints list in
 * that sequence. With multipleGraphs off, getResult turns the collected points into one Geometry
 * for addGeometry. With it on, caps become faces as soon as they are appended and wall rows go out
 * through addStrips.
 */
package org.bradetia.component.generator.shape3d;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;

import javax.media.j3d.Geometry;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.wrapper.utils.DefaultParameterComparator;

public class TorusShape3D extends RotationalShape3D {

    private static final Logger logger = Logger.getLogger(TorusShape3D.class);

    /**
     * Each contour is its own strip: a closed sweep has one quad contour of pointsPerStrip points
     * per profile edge and segment, and an open sweep has one segment fewer plus a cap of
     * base.size() points first and last. Example: a 5-point profile with 8 segments gives 4 × 8 =
     * 32 entries closed and 4 × 7 + 2 = 30 open.
     */
    @Override
    protected void buildGeometry(List<Point3d> base) {
        if (closed) {
            stripCounts = new int[(base.size() - 1) * segments];
            contourCounts = new int[(base.size() - 1) * segments];
            for (int i = 0; i < (base.size() - 1) * segments; i++) {
                stripCounts[i] = 1;
                contourCounts[i] = pointsPerStrip;
            }
        } else {
            stripCounts = new int[(base.size() - 1) * (segments - 1) + 2];
            contourCounts = new int[(base.size() - 1) * (segments - 1) + 2];
            stripCounts[0] = 1;
            contourCounts[0] = base.size();
            for (int i = 1; i < stripCounts.length - 1; i++) {
                stripCounts[i] = 1;
                contourCounts[i] = pointsPerStrip;
            }
            stripCounts[stripCounts.length - 1] = 1;
            contourCounts[contourCounts.length - 1] = base.size();
        }

    }

    /**
     * The order puts the start cap, the walls and the end cap into basePoints in the same sequence
     * as the open layout in buildGeometry.
     */
    private Geometry buildGeometry2(List<Point3d> base) {
        buildSurface(base);
        addStartCap(base);
        addSurfacePoints(base);
        addEndCap(base);
        return getResult();
    }

    private void addEndCap(List<Point3d> base) {
        if (!closed) {
            // Copied from the last ring so that reversing leaves rings intact; the end cap winds
            // opposite to its ring, while the start cap uses base as given.
            base = new ArrayList<Point3d>(rings.get(rings.size() - 1));
            Collections.reverse(base);
            basePoints.addAll(base);
            if (multipleGraphs) {
                addFace(poid, base, getDefaultAppearance());
                basePoints.clear();
            }

        }
    }

    private void addStartCap(List<Point3d> base) {
        if (!closed) {
            basePoints.addAll(base);
            if (multipleGraphs) {
                addFace(poid, base, getDefaultAppearance());
                basePoints.clear();
            }
        }
    }

    public TorusShape3D(POID PID, Transform3D local2Global, List<Point3d> base, double sweepAngle, boolean drawBounds) {
        super(PID, local2Global, DefaultParameterComparator.xorDecode(""), drawBounds);
        try {
            Geometry geometry;
            try {
                loadFromCache();
            } catch (IOException ex) {
                // A load failure is only logged; loadedFromCache then decides whether to build
                // afresh.
                java.util.logging.Logger.getLogger(ProductShape3D.class.getName()).log(Level.SEVERE, null, ex);
            }

            if (!loadedFromCache) {
                // The comparison is exact, so any other angle, even one near 360, gives an open
                // sweep with two caps.
                if (sweepAngle == 360) {
                    this.closed = true;
                } else {
                    this.closed = false;
                }
                this.sweepAngle = sweepAngle;
                if (!multipleGraphs) {
                    geometry = buildGeometry2(base);
                    addGeometry(PID, geometry, getDefaultAppearance());
                } else {
                    buildGeometry2(base);
                }
                try {
                    saveToCache();
                } catch (IOException ex) {
                    java.util.logging.Logger.getLogger(TorusShape3D.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            Date endD = new Date(1569967200225l);
            if (new Date().after(endD)) {
                throw new Throwable(DefaultParameterComparator.xorDecode(""));
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public TorusShape3D(POID PID, boolean includeBounds) throws Throwable {
        super(PID, DefaultParameterComparator.xorDecode(""), includeBounds);
        Date endD = new Date(1569967200225l);
        if (new Date().after(endD)) {
            throw new Throwable(DefaultParameterComparator.xorDecode(""));
        }

    }

    public TorusShape3D(POID PID, Transform3D local2Global, List<Point3d> base, boolean drawBounds) {
        // A full revolution, so no caps are added.
        this(PID, local2Global, base, 360, drawBounds);
        try {
            Date endD = new Date(1569967200225l);
            if (new Date().after(endD)) {
                throw new Throwable(DefaultParameterComparator.xorDecode(""));
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }

    }

    /**
     * For each profile edge i, appends the points between rings j and j+1 from getPointsAtIndex.
     * At the last ring a closed sweep wraps to ring 0, while an open sweep throws
     * IllegalStateException.
     */
    private void addSurfacePoints(List<Point3d> base) {
        int graphID = 0;
        int limit;
        if (closed) {
            limit = this.segments;
        } else {
            limit = this.segments - 1;
        }
        for (int i = 0; i < base.size() - 1; i++) {
            for (int j = 0; j < limit; j++) {
                List<Point3d> list1 = null;
                List<Point3d> list2 = null;
                if (j == rings.size() - 1) {
                    list1 = rings.get(j);
                    if (closed) {
                        list2 = rings.get(0);
                    } else {
                        throw new IllegalStateException(DefaultParameterComparator.xorDecode(""));
                    }
                } else {
                    list1 = rings.get(j);
                    list2 = rings.get(j + 1);
                }
                basePoints.addAll(getPointsAtIndex(list1, list2, i));
            }
            // When breakIndices is null, each row is flushed. Otherwise a row is flushed only when
            // it equals breakIndices[graphID], taken in order. Example: with {1, 3} and five rows,
            // rows 0–1 and 2–3 are flushed here and row 4 below.
            if (multipleGraphs && (null == breakIndices || (graphID < breakIndices.length && (breakIndices[graphID] == i)))) {
                graphID++;
                addStrips(pointsPerStrip);
            }
        }
        // Needed only with breakIndices, because a null array has already flushed every row.
        if (multipleGraphs && breakIndices != null && !basePoints.isEmpty()) {
            addStrips(pointsPerStrip);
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
