package org.bradetia.binding.erm;

/**
 * An event recorded during a simulation, numbered in the order of recording.
 */
public interface SimulationEvent extends RecordedEvent {

    Integer getSequenceNumber();

    void setSequenceNumber(Integer sequenceNumber);
}
