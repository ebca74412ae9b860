package org.bradetia.util.attr;

/**
 * The analysed attributes of plates.
 * The constants are the attribute names (as the statistics name them).
 */
public enum PlateAttributes implements Attributes {
    /** plate type */
    typeX(true),
    /** material (grade) */
    materialType(true),
    /** thickness (standard thicknesses) */
    materialThickness(true),
    /** mass */
    mass(false),
    /** weight */
    weight(false),
    /** surface area */
    surfaceArea(false),
    /** volume */
    volume(false);

    private final boolean sortedInSlots;

    PlateAttributes(boolean sortedInSlots) {
        this.sortedInSlots = sortedInSlots;
    }

    @Override
    public boolean isSortedInSlots() {
        return sortedInSlots;
    }
}
