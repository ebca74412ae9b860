package org.bradetia.binding.erm;

/**
 * A node of the steel design structure (block, panel...) with its centre of gravity.
 */
public interface SteelDesignStructureNode extends HullDesignStructureNode {

    Point getCog();
}
