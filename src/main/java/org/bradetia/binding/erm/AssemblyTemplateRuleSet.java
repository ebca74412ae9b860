package org.bradetia.binding.erm;

/**
 * Rule set that forms the template of an assembly level.
 */
public interface AssemblyTemplateRuleSet extends RuleSet {
    AssemblyLevelDefinition getAssemblyLevel();

    /** @param namePattern the pattern of the names of the assemblies the template applies to */
    void setNamePattern(String namePattern);
}
