package org.bradetia.directory.event;

import java.util.Set;

import org.bradetia.util.TimeStamp;

/**
 * Stand-in for the information server: an event of an {@link EventCategory} that puts its targets
 * (full POID strings) into a {@link State} at a point in time.
 */
public interface Event {

    EventCategory getCategory();

    State getState();

    TimeStamp getTimeStamp();

    Priority getPriority();

    /**
     * @return the full POID strings of the objects the event applies to
     */
    Set<String> getTargets();
}
