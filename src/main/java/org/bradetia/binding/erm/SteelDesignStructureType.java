package org.bradetia.binding.erm;

/**
 * The kinds of steel design structure nodes.
 */
public enum SteelDesignStructureType {
    BLOCK,
    PANEL
}
