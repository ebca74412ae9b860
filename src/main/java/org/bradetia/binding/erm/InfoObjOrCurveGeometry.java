package org.bradetia.binding.erm;

/**
 * Either an information object or a curve geometry.
 */
public interface InfoObjOrCurveGeometry extends InformationObject {
}
