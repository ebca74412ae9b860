package org.bradetia.util.attr;

/**
 * The analysed attributes of profiles.
 * The constants are the attribute names (as the statistics name them).
 */
public enum ProfileAttributes implements Attributes {
    /** profile type */
    typeX(true),
    /** material (grade) */
    materialType(true),
    /** cross section (catalogue profiles) */
    crossSection(true),
    /** length */
    length(false),
    /** mass */
    mass(false),
    /** weight */
    weight(false),
    /** surface area */
    surfaceArea(false);

    private final boolean sortedInSlots;

    ProfileAttributes(boolean sortedInSlots) {
        this.sortedInSlots = sortedInSlots;
    }

    @Override
    public boolean isSortedInSlots() {
        return sortedInSlots;
    }
}
