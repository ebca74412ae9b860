package org.bradetia.binding.erm;

import java.util.List;

/**
 * Defines one assembly level of the production (allowed predecessors, preferred facilities).
 */
public interface AssemblyLevelDefinition extends ProductionTypeDefinition {
    /** @return the assembly levels that may precede this level */
    List<AssemblyLevelDefinition> getAllowedPredecessors();
}
