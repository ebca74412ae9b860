package org.bradetia.binding.erm;

/**
 * A node of a document structure.
 */
public interface DocumentStructureNode extends DocumentReference {
}
