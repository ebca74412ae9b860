package org.bradetia.binding.erm;

/**
 * A generic recorded event.
 */
public interface GenericEvent extends RecordedEvent {
}
