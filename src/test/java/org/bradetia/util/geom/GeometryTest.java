/*
 * Checks two geometry results: subtracting a small square from the middle of a larger one, and the
 * axis-angle rotation between two opposite vectors along x.
 */
package org.bradetia.util.geom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;
import java.util.List;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.jupiter.api.Test;

/**
 * Area operations of plane polygons and the rotation between two directions.
 */
class GeometryTest {

    private static Polygon square(double x0, double y0, double x1, double y1) {
        // The ring repeats its first point at the end to close it, and every point lies in the z =
        // 0 plane.
        return new Polygon(Arrays.asList(new Point3d(x0, y0, 0), new Point3d(x1, y0, 0), new Point3d(x1, y1, 0),
                new Point3d(x0, y1, 0), new Point3d(x0, y0, 0)));
    }

    @Test
    void differenceWithAPolygonInsideLeavesTheRingAsHoleFreeParts() {
        List<Polygon> parts = square(0, 0, 10, 10).difference(square(4, 4, 6, 6));
        // Expected area is 10·10 − 2·2 = 100 − 4 = 96, and summing over all parts holds however
        // many pieces the difference returns.
        assertEquals(96.0, parts.stream().mapToDouble(Polygon::getArea3D).sum(), 1e-9);
        for (Polygon part : parts) {
            // The centre (5, 5) lies in the removed square, so no part may report it as inside.
            assertFalse(part.isPointInside(new Point3d(5, 5, 0), 0.0));
        }
    }

    @Test
    void rotationBetweenOppositeShortVectorsAlongX() {
        AxisAngle4d rotation = Vectors.signedAngle(new Vector3d(0.5, 0, 0), new Vector3d(-0.5, 0, 0));
        assertEquals(Math.PI, rotation.getAngle(), 1e-12);
        // For opposite vectors the cross product is the zero vector, so it cannot supply the axis,
        // and the test only requires an axis without NaN components.
        assertFalse(Double.isNaN(rotation.getX()) || Double.isNaN(rotation.getY()) || Double.isNaN(rotation.getZ()));
        // Any axis perpendicular to x gives the same half turn, so only the x component is pinned,
        // to zero.
        assertEquals(0.0, rotation.getX(), 1e-12);
    }
}
