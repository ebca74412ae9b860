package org.bradetia.binding.erm;

/**
 * A machine for bending pipes.
 */
public interface PipeBendingMachine extends ProductionEquipment {
}
