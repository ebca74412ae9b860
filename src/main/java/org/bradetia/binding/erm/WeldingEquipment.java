package org.bradetia.binding.erm;

import java.util.Set;

/**
 * Welding equipment: welding process, mode, positions, speed and material thickness range.
 */
public interface WeldingEquipment extends ProductionEquipment {

    WeldingEquipmentType getTypeX();

    ModeOfOperation getOperationMode();

    Set<WeldingPosition> getWeldingPositions();

    SpeedMeasure getAvgWeldingSpeed();

    LengthMeasure getMinMaterialThickness();

    LengthMeasure getMaxMaterialThickness();
}
