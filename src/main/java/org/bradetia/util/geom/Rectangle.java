package org.bradetia.util.geom;

import java.util.Arrays;
import java.util.List;

import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * A rectangle: the closed polygon of its four corners.
 */
public class Rectangle extends Polygon {

    private static final long serialVersionUID = 1L;

    private final double width;
    private final double height;

    /** The rectangle (0,0)-(width,height) in the xy plane, placed by the transformation. */
    public Rectangle(double width, double height, Transform3D placement) {
        super(Arrays.asList(new Point3d(0, 0, 0), new Point3d(width, 0, 0), new Point3d(width, height, 0),
                new Point3d(0, height, 0), new Point3d(0, 0, 0)));
        this.width = width;
        this.height = height;
        if (placement != null) {
            transform(placement);
        }
    }

    /** The rectangle of the four corners (in order). */
    Rectangle(List<Point3d> corners, double width, double height) {
        super(closed(corners));
        this.width = width;
        this.height = height;
    }

    private static List<Point3d> closed(List<Point3d> corners) {
        List<Point3d> l = new java.util.ArrayList<>(corners);
        l.add(new Point3d(corners.get(0)));
        return l;
    }

    /** The unit direction of the first side (along which the width is measured). */
    public Vector3d getWidthAxis() {
        Vector3d d = new Vector3d();
        d.sub(get(1), get(0));
        if (d.length() > 0) {
            d.normalize();
        }
        return d;
    }

    /** The length of the first side. */
    public double getWidth() {
        return width;
    }

    /** The length of the second side. */
    public double getHeight() {
        return height;
    }
}
