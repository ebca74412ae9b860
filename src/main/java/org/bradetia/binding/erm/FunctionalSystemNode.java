package org.bradetia.binding.erm;

/**
 * A node of the functional system structure of a product.
 */
public interface FunctionalSystemNode extends ProductStructureNode {
}
