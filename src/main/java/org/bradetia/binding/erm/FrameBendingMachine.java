package org.bradetia.binding.erm;

/**
 * A frame bending machine.
 */
public interface FrameBendingMachine extends ProductionEquipment {
}
