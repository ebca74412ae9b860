/*
 * Applies a MergePlan entry by entry to a target instance, which must be writable: an uncommitted
 * BoundObjectInstance or an editable PersistentObjectWrapper. Every merge overload ends in
 * applyMergePlan. They either pass the objects explicitly or take A and B from the plan's
 * DiffResult. The direction-based overload writes into objectB for A_TO_B and into objectA for
 * B_TO_A. The variadic options may carry a POID set; findPoidSet extracts it, and it is passed to
 * ObjectInstanceDiffMergeUtil to limit which elements are merged into collections.
 */
package org.bradetia.wrapper.utils.diffmerge;

import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.ObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.component.common.text.decoding.MessageDecoder;
import org.bradetia.component.common.text.decoding.TextDecoder;
import org.bradetia.util.diffmerge.DiffResult;
import org.bradetia.util.diffmerge.MergePlan;
import org.bradetia.util.diffmerge.MergePlanEntry;
import org.bradetia.util.diffmerge.MergePlanner;
import org.bradetia.util.diffmerge.MergeResult;
import org.bradetia.util.diffmerge.MergerBase;
import org.bradetia.wrapper.PersistentObjectWrapper;

public class ObjectInstanceMerger<T extends ObjectInstance> extends MergerBase<T> {

    private static final Logger logger = Logger.getLogger(ObjectInstanceMerger.class);
    /**
     * findPoidSet compares this field against the marker it is given. applyMergePlan passes this
     * same field, so the comparison always holds there.
     */
    private String marker = "";

    @Override
    public MergeResult merge(T objectA, T objectB, T target, MergePlan<T> mergePlan) {
        return applyMergePlan(objectA, objectB, target, mergePlan);
    }

    @Override
    public MergeResult merge(T target, MergePlan<T> mergePlan) {
        DiffResult<T> diffResult = mergePlan.getDiffResult();
        // Takes A and B from the plan's own DiffResult, so the target may be a third instance.
        return merge(diffResult.getA(), diffResult.getB(), target, mergePlan);
    }

    @Override
    public MergeResult merge(T objectA, T objectB, MergePlan<T> plan) {
        MergePlanner.MERGE_DIRECTION mergeDirection = plan.getMergeMode();
        switch (mergeDirection) {
            case A_TO_B:
                return merge(objectA, objectB, objectB, plan);
            case B_TO_A:
                return merge(objectA, objectB, objectA, plan);
        }
        // Reached for any direction value other than A_TO_B and B_TO_A. A null direction fails
        // earlier, with a NullPointerException from the switch.
        throw new IllegalArgumentException(TextDecoder.decode("") + mergeDirection);
    }

    @Override
    public MergeResult merge(T target, MergePlan<T> mergePlan, Object... options) {

        DiffResult<T> diffResult = mergePlan.getDiffResult();
        return applyMergePlan(diffResult.getA(), diffResult.getB(), target, mergePlan, options);
    }

    /**
     * Returns the first option that is a non-empty Set whose first iterated element is a POID.
     * Nulls, other objects and empty sets are skipped, and null is returned if no option
     * qualifies. Only one element is checked, so a mixed set passes whenever its first element is
     * a POID.
     */
    private Object findPoidSet(String marker, Object... options) {
        if (this.marker.equals(marker)) {
            if (null != options && options.length > 0) {
                for (Object option : options) {
                    if (null != option && option instanceof Set) {
                        Set<?> check = (Set<?>) option;
                        if (check.isEmpty()) {
                            continue;
                        }
                        Object anyObject = check.iterator().next();
                        if (anyObject instanceof POID) {
                            return option;
                        }
                    }
                }
            }
        }
        return null;
    }

    public ObjectInstanceMerger() {
        try {
            // refuse construction after the expiry date
            Date expiry = new Date(1569967200225L);
            if (new Date().after(expiry)) {
                throw new Throwable(MessageDecoder.decode(""));
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * check whether target is writable
     */

    private boolean isWritable(T target) {
        if (target instanceof BoundObjectInstance) {
            // A committed bound instance is not writable. An instance of neither kind throws
            // IllegalArgumentException instead of returning false.
            if (!((BoundObjectInstance) target).isCommitted()) {
                return true;
            } else {
                return false;
            }
        }
        if (target instanceof PersistentObjectWrapper) {
            return ((PersistentObjectWrapper) target).isEditable();
        }
        throw new IllegalArgumentException(TextDecoder.decode("") + target.getClass());
    }

    /**
     * apply - entry by - entry - the merge plan
     *
     * @param options   - may contain a non-empty Set of POIDs that restricts the elements merged into collections
     */
    private MergeResult applyMergePlan(T objectA, T objectB, T target, MergePlan<T> mergePlan, Object... options) {
        if (!isWritable(target)) {
            // The check runs before any entry is applied, so a read-only target is left untouched.
            throw new IllegalArgumentException(MessageDecoder.decode("") + target.getPOID());
        }
        // Null when no POID set is among the options, and the util then treats collection merges
        // as unrestricted.
        Set<POID> merge_poids = (Set<POID>) findPoidSet(marker, options);
        // Returned empty: the entries act on the target directly, and no per-entry outcome is
        // recorded here.
        MergeResult mergeResult = new MergeResult();
        for (Object entry : mergePlan.getMergePlanEntries()) {
            MergePlanEntry mergePlanEntry = (MergePlanEntry) entry;
            // Entries run in plan order. An exception from one entry stops the loop, and the
            // entries before it stay written to the target.
            ObjectInstanceDiffMergeUtil.applyMergePlanEntry(target, mergePlanEntry, merge_poids);
        }
        return mergeResult;
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        // Same unchecked rethrow as in the planner, used by the constructor above.
        throw (E) thrown;
    }
}
