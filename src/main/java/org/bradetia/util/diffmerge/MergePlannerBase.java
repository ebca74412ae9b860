package org.bradetia.util.diffmerge;

/**
 * Base of the merge planners of one kind of object.
 *
 * @param <T> the type of the objects
 */
public abstract class MergePlannerBase<T> implements MergePlanner<T> {
}
