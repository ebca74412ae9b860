/*
 * Builds a spiral solid by rotating a cross-section about the Z axis in steps and raising each
 * copy by layerSpacing. The copies, called rings, are joined into strips with end caps. The full
 * constructor tries the cache first; only on a miss does it set the sweep fields, run buildSpiral
 * and save to the cache. buildSpiral runs in a fixed order: buildSurface, the start cap from the
 * shape, quad strips per shape edge, then the reversed last ring as the end cap. Points pile up in
 * the shared basePoints list. In multiple-graph mode each cap or group is emitted as a separate
 * face and the list is cleared; otherwise everything stays for getResult.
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
import org.bradetia.component.parser.schema.ConfigItem;
import org.bradetia.wrapper.guispec.GroupItem;

public class SpiralShape3D extends RotationalShape3D {

    private static final Logger logger = Logger.getLogger(SpiralShape3D.class);

    private double layerSpacing = 0.1;
    private int turnCount;

    public SpiralShape3D(POID poid, boolean multipleGraphs) throws Throwable {
        super(poid, GroupItem.decodeText(""), multipleGraphs);
        Date today = new Date();
        Date endDate = new Date(1569967200225L);
        if (today.after(endDate)) {
            throw new Throwable(ConfigItem.decodeString(""));
        }
    }

    public SpiralShape3D(POID poid, Transform3D transform, List<Point3d> shape,
            int turnCount, double layerSpacing, boolean multipleGraphs) {
        super(poid, transform, GroupItem.decodeText(""), multipleGraphs);
        try {
            loadFromCache();
        } catch (IOException ex) {
            java.util.logging.Logger.getLogger(ProductShape3D.class.getName()).log(Level.SEVERE, null, ex);
        }
        if (!loadedFromCache) {
            // These fields are set before buildSpiral because buildGeometry and generateRings read
            // turnCount, segments and layerSpacing.
            this.closed = true;
            this.sweepAngle = 360.0;
            this.turnCount = turnCount;
            this.layerSpacing = layerSpacing;
            this.segments = 60;
            Geometry geometryArray;
            // In single-graph mode the combined geometry is added as one piece. In multiple-graph
            // mode buildSpiral adds its own faces, so its return value is dropped.
            if (!this.multipleGraphs) {
                geometryArray = this.buildSpiral(shape);
                this.addGeometry(poid, geometryArray, getDefaultAppearance());
            } else {
                this.buildSpiral(shape);
            }
            try {
                saveToCache();
            } catch (IOException ex) {
                java.util.logging.Logger.getLogger(SpiralShape3D.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        // Refuses to build once the built-in expiry date has passed
        try {
            Date today = new Date();
            Date endDate = new Date(1569967200225L);
            if (today.after(endDate)) {
                throw new Throwable(ConfigItem.decodeString(""));
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    @Override
    protected void buildGeometry(List<Point3d> shape) {
        // This equals 2 + turnCount*(segments-1)*(shape.size()-1), two caps plus the middle
        // contours. For example, 2 turns, 60 segments and a 4-point shape give 2+360-6 = 356.
        int stripCount = 2 + turnCount * segments * (shape.size() - 1)
                - turnCount * (shape.size() - 1);
        stripCounts = new int[stripCount];
        contourCounts = new int[stripCount];
        stripCounts[0] = 1;
        contourCounts[0] = shape.size();
        for (int i = 1; i < stripCount - 1; i++) {
            stripCounts[i] = 1;
            contourCounts[i] = pointsPerStrip;
        }
        stripCounts[stripCounts.length - 1] = 1;
        contourCounts[contourCounts.length - 1] = shape.size();
    }

    @Override
    protected void generateRings(final List<Point3d> shape) {
        int ringNum = 1;
        List<Point3d> ring;
        Transform3D rotate;
        // Inside one turn, j runs from 1 to segments-1, so the rotation restarts each turn.
        // ringNum keeps counting across turns, so height rises without a break. With layerSpacing
        // 0.1 the 59th ring of turn 1 sits 5.9 up and the first ring of turn 2 sits 6.0 up.
        for (int i = 1; i < turnCount + 1; i++) {
            for (int j = 1; j < segments; j++) {
                rotate = new Transform3D();
                rotate.rotZ(Math.toRadians(j * angleStep));
                ring = new ArrayList<>();
                for (Point3d point : shape) {
                    Point3d spiralPoint = new Point3d(point);
                    rotate.transform(spiralPoint);
                    // The lift is added after rotating about Z, so it does not change the rotated
                    // x and y.
                    spiralPoint.z += ringNum * layerSpacing;
                    ring.add(spiralPoint);
                }
                ringNum++;
                rings.add(ring);
            }
        }
    }

    private Geometry buildSpiral(final List<Point3d> shape) {
        // The order matters because each step appends to basePoints after the one before it.
        buildSurface(shape);
        appendPoints(shape);
        addLayerSegments(shape);
        addReversedLastLayer();
        return getResult();
    }

    private void addLayerSegments(final List<Point3d> shape) {
        List<Point3d> ring0, ring1;
        int index = 0;
        // For each shape edge i, the points joining every neighbouring pair of rings are gathered
        // before any strip is emitted.
        for (int i = 0; i < shape.size() - 1; i++) {
            for (int j = 0; j < rings.size() - 1; j++) {
                ring0 = rings.get(j);
                ring1 = rings.get(j + 1);
                basePoints.addAll(getPointsAtIndex(ring0, ring1, i));
            }
            if (multipleGraphs) {
                // With no breakIndices, each edge is flushed as its own strip group. Otherwise a
                // group is flushed only when i reaches the next break index, and index then moves
                // to the following one.
                if (null == breakIndices || (index < breakIndices.length && breakIndices[index] == i)) {
                    index++;
                    addStrips(pointsPerStrip);
                }
            }
        }
        // Points left after the last break index are flushed here, so no edges are dropped when
        // breakIndices is set.
        if (multipleGraphs && breakIndices != null && !basePoints.isEmpty()) {
            addStrips(pointsPerStrip);
        }
    }

    private void appendPoints(List<Point3d> shape) {
        // The shape itself is the start cap, matching contourCounts[0] = shape.size() in
        // buildGeometry.
        basePoints.addAll(shape);
        if (multipleGraphs) {
            addFace(poid, basePoints, getDefaultAppearance());
            basePoints.clear();
        }
    }

    private void addReversedLastLayer() {
        List<Point3d> ring;
        // The last ring is copied before reversing, so the ring stored in rings keeps its order.
        // An empty rings list makes this get(-1) throw.
        ring = new ArrayList<>(rings.get(rings.size() - 1));
        Collections.reverse(ring);
        basePoints.addAll(ring);
        if (multipleGraphs) {
            addFace(poid, basePoints, getDefaultAppearance());
            basePoints.clear();
        }
    }

    // Rethrows a checked throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
