package org.bradetia.util.diffmerge;

public class DiffResultEntry {
}
