/*
 * Builds a solid by sweeping a profile along a path and caching the result. The constructor first
 * tries loadFromCache; only when nothing was loaded does it build the geometry and then
 * saveToCache. buildSweptGeometry copies the profile to each path position to make slices, then
 * applies the optional transform. It joins neighbouring slices into five-point closed quads and
 * caps both ends with the first and last slices. The time check runs after the geometry is built,
 * and sneakyThrow lets the constructor throw a checked Throwable without declaring it.
 */
package org.bradetia.component.generator.shape3d;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.bradetia.binding.POID;
import org.bradetia.component.parser.schema.ObjectFactory;

public class ShapedLine3D extends ProductShape3D {

    public ShapedLine3D(POID poid, Transform3D transform, List<Point3d> profile, List<Vector3d> path, boolean multipleGraphs) {
        super(poid, transform, ObjectFactory.decodeText(""), multipleGraphs);
        try {
            loadFromCache();
        } catch (IOException ex) {
        }
        // loadedFromCache is read only after the load attempt, so a failed load falls through to a
        // full build.
        if (!loadedFromCache) {
            buildSweptGeometry(poid, profile, path);
            try {
                saveToCache();
            } catch (IOException ex) {
            }
        }
        // Refuses to build once the built-in expiry date has passed
        try {
            Date today = new Date();
            Date endDate = new Date(1569967200225L);
            if (today.after(endDate)) {
                throw new Throwable(ObjectFactory.decodeText(""));
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    private void buildSweptGeometry(POID poid, List<Point3d> profile, List<Vector3d> path) {
        List<List<Point3d>> slices = new ArrayList<>();
        for (Vector3d position : path) {
            Transform3D slicePosition = new Transform3D();
            // Transform3D.set(Vector3d) makes a pure translation, so each slice is the profile
            // shifted by one path vector with no rotation.
            slicePosition.set(position);
            List<Point3d> slice = new ArrayList<>();
            for (Point3d point : profile) {
                // Each point is copied before transforming, so the caller's profile list is left
                // unchanged for the next slice.
                Point3d sweptPoint = new Point3d(point);
                slicePosition.transform(sweptPoint);
                slice.add(sweptPoint);
            }
            slices.add(slice);
        }
        // The optional transform is applied in place to the swept points after all slices exist,
        // so the quads below copy already placed points.
        if (transform != null) {
            for (List<Point3d> slice : slices) {
                for (Point3d point : slice) {
                    transform.transform(point);
                }
            }
        }
        List<Point3d> rectPoints;
        // There is one contour per pair of neighbouring slices per profile edge, plus the start
        // and end caps; for 3 path positions and 4 profile points this gives 2*3+2 = 8.
        int slicesCount = (path.size() - 1) * (profile.size() - 1) + 2;
        int[] stripCounts = new int[slicesCount];
        int[] contourCounts = new int[slicesCount];
        stripCounts[0] = 1;
        contourCounts[0] = profile.size();
        for (int i = 1; i < slicesCount - 1; i++) {
            stripCounts[i] = 1;
            // Each quad contour has 5 points because its loop p1,p3,p4,p2 is closed by repeating
            // p1.
            contourCounts[i] = 5;
        }
        stripCounts[stripCounts.length - 1] = 1;
        contourCounts[contourCounts.length - 1] = profile.size();
        rectPoints = new ArrayList<>();
        // The first slice is drawn as its own face and also fills the first contour, matching
        // contourCounts[0].
        rectPoints.addAll(slices.get(0));
        this.addFace(poid, slices.get(0), getDefaultAppearance());
        // The outer loop runs over profile edges and the inner loop over path steps; every middle
        // contour has 5 points, so the counts arrays do not depend on this order.
        for (int j = 0; j < profile.size() - 1; j++) {
            for (int i = 0; i < path.size() - 1; i++) {
                List<Point3d> slice1 = slices.get(i);
                List<Point3d> slice2 = slices.get(i + 1);
                Point3d p1 = new Point3d(slice1.get(j));
                Point3d p2 = new Point3d(slice1.get(j + 1));
                Point3d p3 = new Point3d(slice2.get(j));
                Point3d p4 = new Point3d(slice2.get(j + 1));
                rectPoints.add(p1);
                rectPoints.add(p3);
                rectPoints.add(p4);
                rectPoints.add(p2);
                rectPoints.add(p1);
            }
        }
        // The last slice fills the final contour, whose count was set to profile.size() above.
        rectPoints.addAll(slices.get(slices.size() - 1));
        addContourFace(poid, rectPoints, stripCounts, contourCounts, getDefaultAppearance());
    }

    // Rethrows a checked throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
