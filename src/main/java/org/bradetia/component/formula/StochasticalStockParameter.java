package org.bradetia.component.formula;

import org.bradetia.binding.erm.StockTypeDefinition;

/**
 * Stochastical parameter of the raw material stocks created by a material stock template: the
 * value is the count expression, the other properties hold the expressions of the stock attributes.
 */
public class StochasticalStockParameter extends StochasticalParameter {

    private String length;
    private String material;
    private StockTypeDefinition stockType;

    public StochasticalStockParameter(String name) {
        super(name);
    }

    public String getLength() {
        return length;
    }

    public void setLength(String length) {
        this.length = length;
    }

    public String getMaterial() {
        return material;
    }

    public void setMaterial(String material) {
        this.material = material;
    }

    public StockTypeDefinition getStockType() {
        return stockType;
    }

    public void setStockType(StockTypeDefinition stockType) {
        this.stockType = stockType;
    }
}
