package org.bradetia.binding.erm;

/**
 * A line for cutting profiles.
 */
public interface ProfileCuttingLine extends CuttingEquipment {
}
