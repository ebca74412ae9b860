/*
 * Thermal cutting equipment with speeds for idle moves and marking, added to the cutting speed it
 * inherits from CuttingEquipment.
 */
package org.bradetia.binding.erm;

/**
 * Thermal cutting equipment.
 */
public interface Burner extends CuttingEquipment {
    SpeedMeasure getAvgIdleSpeed();

    SpeedMeasure getAvgMarkingSpeed();

    /**
     * The bevel and marking flags are Boolean wrappers, so a caller must also handle null.
     */
    Boolean getSupportsMarking();

    Boolean getSupportsVYBevels();

    Boolean getSupportsKXBevels();

    Boolean getSupportsCVBevels();

    Integer getNumberOfTorches();

    LengthMeasure getMaxPlateThickness();

    /**
     * Paired minimum and maximum values bound the plate thickness, length and width the burner
     * handles.
     */
    LengthMeasure getMinPlateThickness();

    LengthMeasure getMaxPlateLength();

    LengthMeasure getMinPlateLength();

    LengthMeasure getMaxPlateWidth();

    LengthMeasure getMinPlateWidth();
}
