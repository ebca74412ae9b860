package org.bradetia.binding.erm;

/**
 * A boundary feature of a part.
 */
public interface Boundary extends Feature {
}
