package org.bradetia.component.formula;

/**
 * Stochastical parameter of the profile stocks created by a material stock template.
 */
public class StochasticalProfileStockParameter extends StochasticalStockParameter {

    private String typeX;

    public StochasticalProfileStockParameter(String name) {
        super(name);
    }

    public String getTypeX() {
        return typeX;
    }

    public void setTypeX(String typeX) {
        this.typeX = typeX;
    }
}
