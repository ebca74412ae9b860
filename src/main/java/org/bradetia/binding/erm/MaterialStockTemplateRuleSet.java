package org.bradetia.binding.erm;

/**
 * Rule set that forms the template of a material stock.
 */
public interface MaterialStockTemplateRuleSet extends RuleSet {
}
