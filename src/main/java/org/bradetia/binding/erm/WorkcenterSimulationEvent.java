package org.bradetia.binding.erm;

/**
 * A simulation event of a work center.
 */
public interface WorkcenterSimulationEvent extends SimulationEvent {
}
