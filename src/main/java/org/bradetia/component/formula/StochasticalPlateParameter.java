/*
 * Adds to the parts parameter the attributes that only plates have: three more expression texts
 * beside the inherited count, length and material expressions, plus a plate type. Each setter
 * stores its value as given, without parsing or checking it.
 */
package org.bradetia.component.formula;

import org.bradetia.binding.erm.PlateType;

/**
 * Stochastical parameter of the plates created by an assembly template.
 */
public class StochasticalPlateParameter extends StochasticalPartsParameter {

    /**
     * Holds expression text like the other attribute strings, not a number; it stays null until
     * set.
     */
    private String width;
    private String materialThickness;
    private String perimeterLength;
    /**
     * Unlike the strings beside it, this is a type object and not an expression text.
     */
    private PlateType plateType;

    public StochasticalPlateParameter(String name) {
        super(name);
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getMaterialThickness() {
        return materialThickness;
    }

    public void setMaterialThickness(String materialThickness) {
        this.materialThickness = materialThickness;
    }

    public String getPerimeterLength() {
        return perimeterLength;
    }

    public void setPerimeterLength(String perimeterLength) {
        this.perimeterLength = perimeterLength;
    }

    public PlateType getPlateType() {
        return plateType;
    }

    public void setPlateType(PlateType plateType) {
        this.plateType = plateType;
    }
}
