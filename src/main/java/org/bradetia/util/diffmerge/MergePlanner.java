package org.bradetia.util.diffmerge;

/**
 * Plans how the differences of two objects A and B ({@link DiffResult}) are merged, and merges.
 *
 * @param <T> the type of the objects
 */
public interface MergePlanner<T> {

    /** Which object receives the values of the other. */
    enum MERGE_DIRECTION {
        /** the values of A are merged into B */
        A_TO_B,
        /** the values of B are merged into A */
        B_TO_A
    }

    /**
     * What happens with an attribute that has a value in both objects (a conflict). An attribute
     * that is empty in the source never changes the target; one that is empty in the target
     * always takes the value of the source.
     */
    enum CONFLICT_RESOLUTION {
        /** the value of the source replaces the value of the target */
        USE_SOURCE,
        /** the target keeps its value */
        KEEP_TARGET,
        /** collections are joined (the elements of A, then those of B not in A); other values as USE_SOURCE */
        MERGE
    }

    /** Plans and applies the merge of the differences of the objects. */
    MergeResult merge(T objectA, T objectB, DiffResult<T> diffResult, MERGE_DIRECTION mergeDirectionHint,
            CONFLICT_RESOLUTION conflictResolutionHint);

    /** @return the plan for merging the differences */
    MergePlan<T> planMerge(DiffResult<T> diffResult, MERGE_DIRECTION mergeDirectionHint,
            CONFLICT_RESOLUTION conflictResolutionHint);

    /** @return the merger that applies the plans */
    Merger<T> getMerger();
}
