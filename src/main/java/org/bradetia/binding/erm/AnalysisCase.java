package org.bradetia.binding.erm;

import java.util.Collection;
import java.util.Set;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.wrapper.erm.toolbox.AnalysisCaseToolBox;

/**
 * An analysis case: the investigated objects, its parameters, rules and results.
 */
public interface AnalysisCase extends RuleSet, StructureNode {
    /** @return the rule set this case was made from */
    RuleSet getTemplate();

    Set<InformationObject> getInvestigatedObjects();

    void setInvestigatedObjects(Collection<? extends InformationObject> investigatedObjects);

    /** @return the evaluation results of the case (computed by the toolbox of the case's type) */
    default Set<EvaluationResult> getResults() {
        final ToolBox toolBox = ToolBox.getInstanceFor(getAPIClass());
        final AnalysisCaseToolBox caseToolBox = toolBox instanceof AnalysisCaseToolBox
                ? (AnalysisCaseToolBox) toolBox
                : ToolBox.getInstance(AnalysisCaseToolBox.class);
        return caseToolBox.getResults(this, null);
    }
}
