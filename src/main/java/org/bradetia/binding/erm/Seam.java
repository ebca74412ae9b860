package org.bradetia.binding.erm;

/**
 * A seam on a steel part.
 */
public interface Seam extends SteelFeature {
}
