/*
 * Adds rule access and evaluation to a fabrication method. evaluate works out the method for one
 * assembly node and returns formula parameters keyed by name.
 */
package org.bradetia.wrapper.erm.dao;

import java.util.Map;
import java.util.Set;

import org.bradetia.binding.erm.AssemblyNode;
import org.bradetia.binding.erm.FabricationMethod;
import org.bradetia.binding.erm.Rule;
import org.bradetia.component.formula.Parameter;

public interface FabricationMethodDAO extends FabricationMethod, InformationObjectDAO {

    Map<String, Parameter> evaluate(AssemblyNode assemblyNode);

    /**
     * Returns a single precondition rule, while the action rules come back as a set.
     */
    Rule getPreconditionsRule();

    Set<Rule> getActionRules();
}
