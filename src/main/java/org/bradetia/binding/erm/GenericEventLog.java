package org.bradetia.binding.erm;

/**
 * A log of generic events.
 */
public interface GenericEventLog extends RecordedEventLog {
}
