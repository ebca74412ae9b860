package org.bradetia.directory.event;

public class Priority {
}
