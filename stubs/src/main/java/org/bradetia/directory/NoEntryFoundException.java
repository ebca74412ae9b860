package org.bradetia.directory;

public class NoEntryFoundException {
}
