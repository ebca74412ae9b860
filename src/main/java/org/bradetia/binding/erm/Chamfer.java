package org.bradetia.binding.erm;

/**
 * A chamfer of a steel part.
 */
public interface Chamfer extends SteelFeature {
}
