/*
 * Lists the plate kinds that Plate.getTypeX returns and setTypeX accepts.
 */
package org.bradetia.binding.erm;

/**
 * The kinds of plates.
 */
public enum PlateType {
    BENT_PLATE,
    BRACKET_PLATE,
    CHAMFER_PLATE,
    CLIP_PLATE,
    FLAT_BAR,
    KNUCKLED_PLATE,
    SHELL_PLATE,
    STANDARD_PLATE,
    SWEDGED_PLATE
}
