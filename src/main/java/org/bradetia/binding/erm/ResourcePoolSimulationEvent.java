package org.bradetia.binding.erm;

/**
 * A simulation event of a resource pool.
 */
public interface ResourcePoolSimulationEvent extends SimulationEvent {
}
