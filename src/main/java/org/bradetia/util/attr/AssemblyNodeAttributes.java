package org.bradetia.util.attr;

/**
 * The analysed attributes of assembly nodes.
 * The constants are the attribute names (as the statistics name them).
 */
public enum AssemblyNodeAttributes implements Attributes {
    /** assembly level */
    assemblyLevel(true),
    /** fabrication method */
    fabricationMethod(true),
    /** estimated mass */
    estimatedMass(false),
    /** estimated surface area */
    estimatedSurfaceArea(false),
    /** estimated volume */
    estimatedVolume(false),
    /** estimated weld length */
    estimatedWeldLength(false),
    /** estimated total weld length */
    estimatedTotalWeldLength(false);

    private final boolean sortedInSlots;

    AssemblyNodeAttributes(boolean sortedInSlots) {
        this.sortedInSlots = sortedInSlots;
    }

    @Override
    public boolean isSortedInSlots() {
        return sortedInSlots;
    }
}
