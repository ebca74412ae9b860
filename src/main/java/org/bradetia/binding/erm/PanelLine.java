package org.bradetia.binding.erm;

/**
 * A panel line: welds plates to panels; limits on plate thickness, length and width.
 */
public interface PanelLine extends ProductionEquipment {

    EquipmentPackagingType getPackaging();

    SpeedMeasure getAvgSpeed();

    WeldingEquipmentType getKindOfWelding();

    Boolean getSupportsTackWelding();

    Boolean getSupportsMarking();

    LengthMeasure getMinPlateThickness();

    LengthMeasure getMaxPlateThickness();

    LengthMeasure getMinPlateLength();

    LengthMeasure getMaxPlateLength();

    LengthMeasure getMinPlateWidth();

    LengthMeasure getMaxPlateWidth();
}
