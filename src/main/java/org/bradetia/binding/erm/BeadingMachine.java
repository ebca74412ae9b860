package org.bradetia.binding.erm;

/**
 * Machine that presses beads into plates.
 */
public interface BeadingMachine extends ProductionEquipment {
}
