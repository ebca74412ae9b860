package org.bradetia.binding.erm;

/**
 * A boundary feature of a part.
 */
public interface Boundary extends Feature {
    /** @return the designation; for boundaries the number of the boundary edge */
    String getDesignation();
}
