package org.bradetia.binding.erm;

/**
 * A simulation event of a facility.
 */
public interface FacilitySimulationEvent extends SimulationEvent {
}
