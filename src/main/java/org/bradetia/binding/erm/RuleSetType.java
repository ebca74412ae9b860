package org.bradetia.binding.erm;

/**
 * The kinds of rule sets.
 */
public enum RuleSetType {
    RULE_SET_TEMPLATE,
    SHRINKAGE
}
