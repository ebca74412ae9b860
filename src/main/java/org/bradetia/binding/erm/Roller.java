package org.bradetia.binding.erm;

/**
 * A rolling machine for bending plates.
 */
public interface Roller extends ProductionEquipment {
}
