package org.bradetia.binding.erm;

/**
 * A bevel along an edge of a steel part.
 */
public interface Bevel extends SteelFeature {
}
