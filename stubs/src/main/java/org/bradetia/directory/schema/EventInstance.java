package org.bradetia.directory.schema;

public class EventInstance {
}
