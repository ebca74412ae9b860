package org.bradetia.binding.erm;

/**
 * Equipment that cuts material.
 */
public interface CuttingEquipment extends ProductionEquipment {
    SpeedMeasure getAvgCuttingSpeed();
}
