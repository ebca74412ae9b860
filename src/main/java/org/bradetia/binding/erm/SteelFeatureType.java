package org.bradetia.binding.erm;

/**
 * The kinds of steel features.
 */
public enum SteelFeatureType {
    ADDED_MATERIAL,
    BEVEL,
    CHAMFER,
    CORNER_CUTOUT,
    EDGE_CUTOUT,
    ENDCUT,
    INTERIOR_CUTOUT,
    MARKING,
    SEAM
}
