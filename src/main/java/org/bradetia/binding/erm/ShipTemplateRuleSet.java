package org.bradetia.binding.erm;

/**
 * The rule set of a ship template.
 */
public interface ShipTemplateRuleSet extends RuleSet {
}
