package org.bradetia.binding.erm;

/**
 * An event of a ship's voyage log.
 */
public interface VoyageEvent extends RecordedEvent {
}
