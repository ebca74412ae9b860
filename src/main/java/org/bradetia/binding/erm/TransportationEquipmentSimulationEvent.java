package org.bradetia.binding.erm;

/**
 * A simulation event of transportation equipment.
 */
public interface TransportationEquipmentSimulationEvent extends SimulationEvent {
}
