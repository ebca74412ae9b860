package org.bradetia.binding.erm;

/**
 * A knuckle of a steel part.
 */
public interface Knuckle extends SteelFeature {
}
