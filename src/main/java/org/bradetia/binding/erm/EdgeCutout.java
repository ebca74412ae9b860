package org.bradetia.binding.erm;

/**
 * A cutout at an edge of a plate.
 */
public interface EdgeCutout extends SteelFeature {
}
