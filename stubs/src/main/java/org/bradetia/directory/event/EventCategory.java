package org.bradetia.directory.event;

public class EventCategory {
}
