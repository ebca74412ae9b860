package org.bradetia.binding.erm;

/**
 * A zone of a ship's product structure.
 */
public interface Zone extends ProductStructureNode {
}
