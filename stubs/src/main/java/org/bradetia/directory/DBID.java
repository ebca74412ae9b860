package org.bradetia.directory;

public class DBID {
}
