package org.bradetia.wrapper.erm.dao;

import java.util.Map;

import org.bradetia.binding.erm.Rule;
import org.bradetia.binding.erm.RuleSet;

/**
 * Joins the Rule binding with information object access. It adds checking conditions, evaluating
 * actions or the whole rule into named formula parameters, and reaching the owning rule set.
 */
public interface RuleDAO extends Rule, InformationObjectDAO {

    /**
     * Declares IllegalStateException. It is unchecked, so callers are not forced to handle it.
     */
    Map<String, org.bradetia.component.formula.Parameter> evaluateActions() throws IllegalStateException;

    Map<String, org.bradetia.component.formula.Parameter> evaluateRule();

    RuleSet getRuleSet();

    boolean evaluateConditions();
}
