package org.bradetia.binding.erm;

/**
 * A cutout at a corner of a plate.
 */
public interface CornerCutout extends SteelFeature {
}
