package org.bradetia.binding.erm;

/**
 * A geometry.
 */
public interface Geometry extends InformationObject {
}
