package org.bradetia.binding.erm;

/**
 * A simulation event of a store.
 */
public interface StoreSimulationEvent extends SimulationEvent {
}
