package org.bradetia.directory;

public class DirectoryEntry {
}
