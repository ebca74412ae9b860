package org.bradetia.binding.erm;

import java.util.List;

/**
 * A scenario grouping analysis cases.
 */
public interface AnalysisScenario extends StructureNode {
    /** @param contexts the contexts (object managers' directory contexts) the scenario analyses */
    void setContexts(List<? extends org.bradetia.directory.schema.Context> contexts);
}
