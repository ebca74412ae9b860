package org.bradetia.util.geom;

import javax.media.j3d.Transform3D;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.bradetia.binding.erm.CoordinateSystem;
import org.bradetia.binding.erm.Point;
import org.bradetia.binding.erm.Vector;
import org.bradetia.objects.ObjectManager;

/**
 * Transformations from and to model coordinate systems (origin, axis 1 = local x, axis 2 =
 * local y; local z = x cross y).
 */
public final class Transforms {

    private Transforms() {
    }

    private static Vector3d toVector(Vector v, Vector3d fallback) {
        if (v == null || v.getValue() == null) {
            return fallback;
        }
        Double[] d = v.getValue();
        return new Vector3d(d.length > 0 && d[0] != null ? d[0] : 0, d.length > 1 && d[1] != null ? d[1] : 0,
                d.length > 2 && d[2] != null ? d[2] : 0);
    }

    /**
     * The transformation from the local coordinates of the system to global ones.
     *
     * @param rotationOnly whether the origin is left out (directions only)
     */
    public static Transform3D deriveTransformationFromCoSys(CoordinateSystem cs, boolean rotationOnly) {
        Transform3D t = new Transform3D();
        if (cs == null) {
            return t;
        }
        Vector3d x = toVector(cs.getAxis1(), new Vector3d(1, 0, 0));
        Vector3d y = toVector(cs.getAxis2(), new Vector3d(0, 1, 0));
        x.normalize();
        Vector3d z = new Vector3d();
        z.cross(x, y);
        z.normalize();
        y.cross(z, x);
        Matrix3d m = new Matrix3d();
        m.setColumn(0, x);
        m.setColumn(1, y);
        m.setColumn(2, z);
        Vector3d origin = rotationOnly || cs.getOrigin() == null ? new Vector3d() : new Vector3d(Points.ermPointToPoint3d(cs.getOrigin()));
        t.set(m, origin, 1.0);
        return t;
    }

    /** The transformation from global coordinates to the local ones of the system. */
    public static Transform3D deriveInverseTransformationFromCoSys(CoordinateSystem cs, boolean rotationOnly) {
        Transform3D t = deriveTransformationFromCoSys(cs, rotationOnly);
        t.invert();
        return t;
    }

    /** The rotation by the angle (radians) about the axis through the origin. */
    public static Transform3D getTransform3DForRotationAroundAxis(Vector3d axis, double angle) {
        Transform3D t = new Transform3D();
        t.setRotation(new AxisAngle4d(axis, angle));
        return t;
    }

    /**
     * Sets origin and axes of the model coordinate system to the image of the global system
     * under the transformation; returns the coordinate system.
     */
    public static CoordinateSystem createCoordinateSystem(CoordinateSystem cs, Transform3D t) {
        Point3d origin = new Point3d();
        t.transform(origin);
        Vector3d x = new Vector3d(1, 0, 0);
        Vector3d y = new Vector3d(0, 1, 0);
        t.transform(x);
        t.transform(y);
        Point o = cs.getOrigin() != null ? cs.getOrigin() : ObjectManager.createClusteredObject(Point.class, cs, "origin");
        Points.point3dToErmPoint(origin, o);
        cs.setOrigin(o);
        Vector a1 = cs.getAxis1() != null ? cs.getAxis1() : ObjectManager.createClusteredObject(Vector.class, cs, "axis1");
        Vectors.doubleArrayToErmVector(a1, new double[] { x.x, x.y, x.z });
        cs.setAxis1(a1);
        Vector a2 = cs.getAxis2() != null ? cs.getAxis2() : ObjectManager.createClusteredObject(Vector.class, cs, "axis2");
        Vectors.doubleArrayToErmVector(a2, new double[] { y.x, y.y, y.z });
        cs.setAxis2(a2);
        return cs;
    }
}
