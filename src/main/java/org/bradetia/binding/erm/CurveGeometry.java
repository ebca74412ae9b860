package org.bradetia.binding.erm;

/**
 * An explicit geometry defined by a curve.
 */
public interface CurveGeometry extends ExplicitGeometry, InfoObjOrCurveGeometry {
    @Override
    Contour getDefinition();

    void setDefinition(Contour definition);
}
