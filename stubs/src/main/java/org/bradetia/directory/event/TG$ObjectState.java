package org.bradetia.directory.event;

/**
 * Stand-in for the information server: the states of the object-state event category
 * ({@link EventCategory#TG$OBJECT_STATE}). The names are the state names stored in the events.
 */
public enum TG$ObjectState {
    active,
    inactive
}
