package org.bradetia.directory;

public class NoSuchConnectionException {
}
