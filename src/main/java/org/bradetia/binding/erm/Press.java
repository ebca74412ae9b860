package org.bradetia.binding.erm;

/**
 * A press for forming parts.
 */
public interface Press extends ProductionEquipment {
}
