package org.bradetia.directory;

public class InformationDirectory {
}
