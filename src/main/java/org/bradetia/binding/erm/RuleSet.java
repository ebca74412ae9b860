package org.bradetia.binding.erm;

import java.util.Set;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.wrapper.erm.toolbox.RuleSetToolBox;

/**
 * A set of rules with their parameters, parameter tables and functions (held as children).
 */
public interface RuleSet extends InformationObject {

    RuleSetType getTypeX();

    void setTypeX(RuleSetType typeX);

    /**
     * @return the parameters held by this rule set
     */
    default Set<Parameter> getParameters() {
        return ToolBox.getInstance(RuleSetToolBox.class).getParameters(this, null);
    }

    /**
     * @return the parametric functions held by this rule set
     */
    default Set<ParametricFunction> getFunctions() {
        return ToolBox.getInstance(RuleSetToolBox.class).getFunctions(this, null);
    }

    /**
     * @return the result parameters of the parametric functions of this rule set
     */
    default Set<Parameter> getParametricFunctionResults() {
        return ToolBox.getInstance(RuleSetToolBox.class).getParametricFunctionResults(this, null);
    }

    /**
     * @return the rules held by this rule set
     */
    default Set<Rule> getRules() {
        return ToolBox.getInstance(RuleSetToolBox.class).getRules(this, null);
    }
}
