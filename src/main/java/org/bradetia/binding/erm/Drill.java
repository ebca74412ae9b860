/*
 * Cutting equipment described by its diameter and the thickness range it handles.
 */
package org.bradetia.binding.erm;

/**
 * A drill.
 */
public interface Drill extends CuttingEquipment {
    LengthMeasure getDiameter();

    LengthMeasure getMinThickness();

    LengthMeasure getMaxThickness();
}
