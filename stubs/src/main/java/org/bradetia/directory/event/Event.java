package org.bradetia.directory.event;

public class Event {
}
