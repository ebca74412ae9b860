package org.bradetia.binding.erm;

/**
 * Equipment for straightening parts.
 */
public interface StraighteningEquipment extends ProductionEquipment {
}
