package org.bradetia.binding.erm;

import java.util.List;

/**
 * A rule: conditions and actions (parametric functions) over input parameters, with a priority.
 */
public interface Rule extends InformationObject {

    List<ParametricFunction> getConditions();

    void setConditions(List<? extends ParametricFunction> conditions);

    List<ParametricFunction> getActions();

    List<Parameter> getInputParameters();

    Integer getPriority();
}
