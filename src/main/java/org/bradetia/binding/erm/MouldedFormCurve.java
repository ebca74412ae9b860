package org.bradetia.binding.erm;

/**
 * A curve of the moulded form of a hull.
 */
public interface MouldedFormCurve extends ErmObject {
    MouldedFormCurveType getTypeX();

    Contour getDefinition();

    void setDefinition(Contour definition);
}
