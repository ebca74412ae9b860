/*
 * Minimal scene-graph node: a parent link plus the transform into global coordinates.
 */
package org.bradetia.component.generator.shape2d;

import java.awt.geom.AffineTransform;

public interface Node2D {
    /**
     * A single identity instance shared by all implementations; Shape2D returns it directly when
     * it has no parent.
     */
    public final static AffineTransform IDENTITY = new AffineTransform();

    Node2D getParent();

    AffineTransform getGlobalTransform();
}
