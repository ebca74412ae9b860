package org.bradetia.binding.erm;

/**
 * A cutout of a steel part.
 */
public interface Cutout extends SteelFeature {
}
