/*
 * Adds breadth and thickness expression texts to the stock parameter, which already holds the
 * count, length and material expressions. The accessors store and return these texts unchanged.
 */
package org.bradetia.component.formula;

/**
 * Stochastical parameter of the plate stocks created by a material stock template.
 */
public class StochasticalPlateStockParameter extends StochasticalStockParameter {

    private String breadth;
    private String thickness;

    public StochasticalPlateStockParameter(String name) {
        super(name);
    }

    public String getBreadth() {
        return breadth;
    }

    public void setBreadth(String breadth) {
        this.breadth = breadth;
    }

    public String getThickness() {
        return thickness;
    }

    public void setThickness(String thickness) {
        this.thickness = thickness;
    }
}
