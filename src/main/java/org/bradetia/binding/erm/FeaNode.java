package org.bradetia.binding.erm;

/**
 * A node of a finite element model.
 */
public interface FeaNode extends ErmObject {
    Point getLocation();

    void setLocation(Point location);
}
