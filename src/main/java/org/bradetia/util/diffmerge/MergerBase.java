package org.bradetia.util.diffmerge;

/**
 * Base of the mergers of one kind of object.
 *
 * @param <T> the type of the objects
 */
public abstract class MergerBase<T> implements Merger<T> {
}
