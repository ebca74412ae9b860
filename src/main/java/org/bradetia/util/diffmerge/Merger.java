package org.bradetia.util.diffmerge;

/**
 * Applies a {@link MergePlan} to a target object.
 *
 * @param <T> the type of the objects
 */
public interface Merger<T> {

    /** Applies the plan (made from the differences of A and B) to the target. */
    MergeResult merge(T objectA, T objectB, T target, MergePlan<T> mergePlan);

    /** Applies the plan to the target; A and B are those of the plan's diff result. */
    MergeResult merge(T target, MergePlan<T> mergePlan);

    /** Applies the plan to A or B, as the merge direction of the plan says. */
    MergeResult merge(T objectA, T objectB, MergePlan<T> plan);

    /** As {@link #merge(Object, MergePlan)}, with options of the merger. */
    MergeResult merge(T target, MergePlan<T> mergePlan, Object... options);
}
