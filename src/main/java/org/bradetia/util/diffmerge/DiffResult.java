package org.bradetia.util.diffmerge;

public class DiffResult<T> {
}
