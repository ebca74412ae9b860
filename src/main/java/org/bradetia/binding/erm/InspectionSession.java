package org.bradetia.binding.erm;

/**
 * An inspection session.
 */
public interface InspectionSession extends StructureNode {
}
