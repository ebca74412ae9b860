package org.bradetia.component.formula;

import org.bradetia.binding.POID;
import org.bradetia.binding.erm.AssemblyTemplateRuleSet;

/**
 * Parameter of an assembly or material stock template whose value is an expression text (for
 * example a count or a random distribution). A subassembly parameter also refers to the assembly
 * template it instantiates.
 */
public class StochasticalParameter extends DefaultParameter {

    private AssemblyTemplateRuleSet referredTemplate;

    public StochasticalParameter(String name) {
        super(name);
    }

    public AssemblyTemplateRuleSet getReferredTemplate() {
        return referredTemplate;
    }

    public void setReferredTemplate(AssemblyTemplateRuleSet referredTemplate) {
        this.referredTemplate = referredTemplate;
    }

    /**
     * @return the last part of the structured name of the referred template, or null when no
     *         template is referred
     */
    public String getReferredTemplateName() {
        if (referredTemplate == null || referredTemplate.getPOID() == null) {
            return null;
        }
        String[] names = POID.splitName(referredTemplate.getPOID().getName());
        return names.length == 0 ? null : names[names.length - 1];
    }
}
