package org.bradetia.binding.erm;

/**
 * A raw plate: length, breadth and thickness, and its edge preparation.
 */
public interface RawPlate extends RawMaterial {

    LengthMeasure getLength();

    void setLength(LengthMeasure length);

    LengthMeasure getBreadth();

    void setBreadth(LengthMeasure breadth);

    LengthMeasure getThickness();

    void setThickness(LengthMeasure thickness);

    void setPreparation(String preparation);

    void setPreparationBackSide(String preparationBackSide);
}
