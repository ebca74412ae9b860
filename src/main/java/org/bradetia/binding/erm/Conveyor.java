package org.bradetia.binding.erm;

/**
 * A conveyor.
 */
public interface Conveyor extends TransportationEquipment {
}
