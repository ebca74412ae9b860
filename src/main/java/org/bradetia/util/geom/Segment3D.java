package org.bradetia.util.geom;

import java.util.List;

import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;

/**
 * A piece of a curve from a start point to an end point (straight or arc).
 */
public abstract class Segment3D {

    public abstract Point3d getStartPoint();

    public abstract Point3d getEndPoint();

    public abstract double getLength();

    /** Applies the transformation to the segment. */
    public abstract void transform(Transform3D t);

    /** Points along the segment from start to end (both included), arcs approximated. */
    abstract List<Point3d> getApproximationPoints();
}
