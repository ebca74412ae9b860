package org.bradetia.binding.erm;

/**
 * A node of a structure tree (product structure, FE model...).
 */
public interface StructureNode extends ErmObject {
}
