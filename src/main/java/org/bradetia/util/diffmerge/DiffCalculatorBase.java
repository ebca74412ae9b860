package org.bradetia.util.diffmerge;

/**
 * Base of the calculators of the differences of two objects of one kind.
 *
 * @param <T> the type of the objects
 */
public abstract class DiffCalculatorBase<T> {

    /** @return the attributes in which the objects differ */
    public abstract DiffResult<T> calculateDiff(T objectA, T objectB);

    /** Calculates the differences of the objects and merges them as the direction and resolution say. */
    public abstract MergeResult merge(T objectA, T objectB, MergePlanner.MERGE_DIRECTION mergeDirection,
            MergePlanner.CONFLICT_RESOLUTION conflictResolution);
}
