package org.bradetia.util.diffmerge;

public class MergePlannerBase<T> {
}
