package org.bradetia.util.diffmerge;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The plan for merging the differences of two objects A and B: per differing attribute a
 * {@link MergePlanEntry} that says which value the target gets.
 * <p>
 * The source is A and the target B for {@link MergePlanner.MERGE_DIRECTION#A_TO_B}, the other way
 * round for B_TO_A. An attribute that is empty in the source (null, "", empty collection or map)
 * is left out: the target keeps its value. One that is empty in the target gets the value of the
 * source. Where both have a value, the {@link MergePlanner.CONFLICT_RESOLUTION} decides.
 *
 * @param <T> the type of the objects
 */
public class MergePlan<T> {

    private final DiffResult<T> diffResult;
    private final MergePlanner.MERGE_DIRECTION mergeMode;
    private final List<MergePlanEntry> entries = new ArrayList<>();

    /** A plan in which the values of the source replace those of the target. */
    public MergePlan(DiffResult<T> diffResult, MergePlanner.MERGE_DIRECTION mergeDirection) {
        this(diffResult, mergeDirection, MergePlanner.CONFLICT_RESOLUTION.USE_SOURCE);
    }

    public MergePlan(DiffResult<T> diffResult, MergePlanner.MERGE_DIRECTION mergeDirection,
            MergePlanner.CONFLICT_RESOLUTION conflictResolution) {
        if (diffResult == null || mergeDirection == null || conflictResolution == null) {
            throw new IllegalArgumentException("a merge plan needs a diff result, a direction and a conflict resolution");
        }
        this.diffResult = diffResult;
        this.mergeMode = mergeDirection;
        boolean aToB = mergeDirection == MergePlanner.MERGE_DIRECTION.A_TO_B;
        MergePlanEntry.Operation useSource = aToB ? MergePlanEntry.Operation.USE_A : MergePlanEntry.Operation.USE_B;
        for (DiffResultEntry difference : diffResult.getEntries()) {
            Object source = aToB ? difference.getValueA() : difference.getValueB();
            Object target = aToB ? difference.getValueB() : difference.getValueA();
            if (isEmpty(source)) {
                continue;
            }
            MergePlanEntry.Operation operation = useSource;
            if (!isEmpty(target)) {
                switch (conflictResolution) {
                case KEEP_TARGET:
                    operation = null;
                    break;
                case MERGE:
                    if (difference.getValueType() != null && Collection.class.isAssignableFrom(difference.getValueType())) {
                        operation = MergePlanEntry.Operation.MERGE;
                    }
                    break;
                default:
                    break;
                }
            }
            if (operation != null) {
                entries.add(new MergePlanEntry(difference, operation));
            }
        }
    }

    private static boolean isEmpty(Object value) {
        return value == null
                || (value instanceof CharSequence && ((CharSequence) value).length() == 0)
                || (value instanceof Collection && ((Collection<?>) value).isEmpty())
                || (value instanceof Map && ((Map<?, ?>) value).isEmpty());
    }

    public DiffResult<T> getDiffResult() {
        return diffResult;
    }

    /** @return the merge direction */
    public MergePlanner.MERGE_DIRECTION getMergeMode() {
        return mergeMode;
    }

    /** @return the entries, in the order of the differences (unmodifiable) */
    public List<MergePlanEntry> getMergePlanEntries() {
        return Collections.unmodifiableList(entries);
    }
}
