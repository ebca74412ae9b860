package org.bradetia.binding.erm;

/**
 * Rule set that forms the template of an assembly level.
 */
public interface AssemblyTemplateRuleSet extends RuleSet {
    AssemblyLevelDefinition getAssemblyLevel();
}
