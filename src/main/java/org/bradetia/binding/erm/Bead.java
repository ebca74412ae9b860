package org.bradetia.binding.erm;

/**
 * A bead (stiffening groove) pressed into a plate.
 */
public interface Bead extends SteelFeature {
}
