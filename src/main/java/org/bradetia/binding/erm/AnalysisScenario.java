package org.bradetia.binding.erm;

/**
 * A scenario grouping analysis cases.
 */
public interface AnalysisScenario extends StructureNode {
}
