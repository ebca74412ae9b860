package org.bradetia.binding.erm;

/**
 * A steel plate: a steel part with material thickness and offset, plate type and strake.
 */
public interface Plate extends SteelPart {

    PlateType getTypeX();

    void setTypeX(PlateType typeX);

    LengthMeasure getMaterialThickness();

    void setMaterialThickness(LengthMeasure materialThickness);

    LengthMeasure getMaterialOffset();

    void setMaterialOffset(LengthMeasure materialOffset);

    /** Sets the material offset in the standard length unit. */
    default void setMaterialOffset(double materialOffset) {
        setMaterialOffset(new LengthMeasure(materialOffset));
    }

    VolumeMeasure getVolume();

    PlateStrake getStrake();
}
