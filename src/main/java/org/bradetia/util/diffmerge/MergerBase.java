package org.bradetia.util.diffmerge;

public class MergerBase<T> {
}
