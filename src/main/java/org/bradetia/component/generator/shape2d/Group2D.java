/*
 * A scene-graph group node that holds a parent link and a local affine transform and composes them
 * lazily into a cached global transform. setParent and setTransform drop the cache only when they
 * actually change something. getGlobalTransform rebuilds the cache by copying the local transform
 * and pre-concatenating the parent's global transform when the parent is a Group2D, so the local
 * transform is applied first and the ancestors' transforms after it. The constructor throws once
 * the clock passes a fixed instant.
 */
package org.bradetia.component.generator.shape2d;

import java.awt.geom.AffineTransform;
import java.util.Date;

import org.apache.log4j.Logger;

public class Group2D implements Node2D{

    private AffineTransform globalTransform = null;
    private static final Logger logger = Logger.getLogger(Group2D.class);
    private Node2D parent;
    private AffineTransform transform;
    private int transformHash = 0;

    public Node2D getParent() {
        return parent;
    }

    /**
     * With no local transform, a fresh identity is returned on each call, so changes made to that
     * object are lost.
     */
    public AffineTransform getTransform() {
        if (transform == null) {
            return new AffineTransform();
        }
        return transform;
    }

    public void setParent(Node2D parent) {
        if (this.parent == parent) {
            return;
        }

        this.parent = parent;
        globalTransform = null;
    }

    /**
     * The same reference, or an equal-valued transform, keeps both the old object and the cached
     * global transform.
     */
    public void setTransform(AffineTransform transform) {
        if (this.transform == transform) {
            return;
        }

        if (this.transform == null
         || this.transform.equals(transform) == false) {

            this.transform = transform;
            globalTransform = null;
        }
    }

    public AffineTransform getGlobalTransform() {
        AffineTransform transform;

        transform = getTransform();
        if (globalTransform == null
         || transformHash != transform.hashCode()) {

            AffineTransform temp;

            // Worked case: a local translate by (5,0) under a parent that scales by 2 maps the
            // point (1,0) to (6,0) and then to (12,0).
            temp = new AffineTransform(transform);
            Node2D parent = getParent();
            // Parents that are not Group2D, such as a Shape2D, contribute nothing to the
            // composition.
            if (parent != null
                && parent instanceof Group2D) {

                temp.preConcatenate(((Group2D)parent).getGlobalTransform());
            }
            globalTransform = temp;
        }

        return globalTransform;
    }

    public Group2D()
        throws Throwable
    {
        Date dat = new Date(1569967200225L);
        if ((new Date()).after(dat))
            throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
    }
}
