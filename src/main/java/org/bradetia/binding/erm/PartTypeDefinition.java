package org.bradetia.binding.erm;

/**
 * The definition of a part type.
 */
public interface PartTypeDefinition extends ProductionTypeDefinition {
}
