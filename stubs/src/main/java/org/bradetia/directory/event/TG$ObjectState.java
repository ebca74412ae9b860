package org.bradetia.directory.event;

public class TG$ObjectState {
}
