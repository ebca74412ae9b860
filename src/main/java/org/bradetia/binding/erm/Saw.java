package org.bradetia.binding.erm;

/**
 * A saw: cutting speed and the thickness range it cuts.
 */
public interface Saw extends CuttingEquipment {

    EquipmentPackagingType getPackaging();

    SpeedMeasure getAvgCuttingSpeed();

    LengthMeasure getMinThickness();

    LengthMeasure getMaxThickness();
}
