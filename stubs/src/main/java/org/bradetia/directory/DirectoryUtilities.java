package org.bradetia.directory;

public class DirectoryUtilities {
}
