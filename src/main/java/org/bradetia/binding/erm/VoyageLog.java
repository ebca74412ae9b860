package org.bradetia.binding.erm;

/**
 * The voyage log of a ship.
 */
public interface VoyageLog extends RecordedEventLog {
}
