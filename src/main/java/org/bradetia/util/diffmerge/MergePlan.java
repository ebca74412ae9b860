package org.bradetia.util.diffmerge;

public class MergePlan<T> {
}
