package org.bradetia.util.geom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Polygon helpers.
 */
public final class Polygons {

    private Polygons() {
    }

    /**
     * The side faces swept by moving the polygon along the vector: one closed quadrilateral per
     * edge (edge, then the moved edge backwards).
     */
    public static List<Polygon> sweepPolygon(Polygon polygon, Vector3d sweep) {
        List<Polygon> faces = new ArrayList<>();
        for (Line3D edge : polygon.getLines()) {
            Point3d a = edge.getStartPoint();
            Point3d b = edge.getEndPoint();
            Point3d b2 = new Point3d(b);
            b2.add(sweep);
            Point3d a2 = new Point3d(a);
            a2.add(sweep);
            faces.add(new Polygon(Arrays.asList(a, b, b2, a2, new Point3d(a)), false));
        }
        return faces;
    }
}
