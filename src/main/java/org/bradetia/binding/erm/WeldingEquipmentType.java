package org.bradetia.binding.erm;

/**
 * The welding processes of welding equipment.
 */
public enum WeldingEquipmentType {
}
