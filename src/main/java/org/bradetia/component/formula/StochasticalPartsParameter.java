package org.bradetia.component.formula;

import org.bradetia.binding.erm.PartTypeDefinition;

/**
 * Stochastical parameter of the parts (plates or profiles) created by an assembly template: the
 * value is the count expression, the other properties hold the expressions of the part attributes.
 */
public class StochasticalPartsParameter extends StochasticalParameter {

    private String length;
    private String materialType;
    private PartTypeDefinition partTypeDefinition;

    public StochasticalPartsParameter(String name) {
        super(name);
    }

    public String getLength() {
        return length;
    }

    public void setLength(String length) {
        this.length = length;
    }

    public String getMaterialType() {
        return materialType;
    }

    public void setMaterialType(String materialType) {
        this.materialType = materialType;
    }

    public PartTypeDefinition getPartTypeDefinition() {
        return partTypeDefinition;
    }

    public void setPartTypeDefinition(PartTypeDefinition partTypeDefinition) {
        this.partTypeDefinition = partTypeDefinition;
    }
}
