package org.bradetia.binding.erm;

/**
 * The state of a simulation event: the activity template (state) reached.
 */
public interface SimulationEventState extends RecordedEventState<ActivityTemplate> {
}
