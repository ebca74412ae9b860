/*
 * Cutting equipment bounded by a minimum and a maximum material thickness.
 */
package org.bradetia.binding.erm;

/**
 * A cutter.
 */
public interface Cutter extends CuttingEquipment {
    LengthMeasure getMinThickness();

    LengthMeasure getMaxThickness();
}
