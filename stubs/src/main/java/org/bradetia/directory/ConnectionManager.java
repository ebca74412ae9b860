package org.bradetia.directory;

public class ConnectionManager {
}
