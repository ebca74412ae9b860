/*
 * Plans and runs a merge of two object instances. merge builds a MergePlan from a DiffResult and
 * the direction and conflict hints, then hands the plan and both objects to a fresh
 * ObjectInstanceMerger. planMerge adds no logic of its own beyond constructing the MergePlan.
 */
package org.bradetia.wrapper.utils.diffmerge;

import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.binding.ObjectInstance;
import org.bradetia.util.diffmerge.DiffResult;
import org.bradetia.util.diffmerge.MergePlan;
import org.bradetia.util.diffmerge.MergePlanner;
import org.bradetia.util.diffmerge.MergePlannerBase;
import org.bradetia.util.diffmerge.MergeResult;
import org.bradetia.util.diffmerge.Merger;

public class ObjectInstanceMergePlanner<T extends ObjectInstance> extends MergePlannerBase<T> {

    private static final Logger logger = Logger.getLogger(ObjectInstanceMergePlanner.class);



    @Override
    public MergeResult merge(T objectA, T objectB, DiffResult<T> diffResult, MergePlanner.MERGE_DIRECTION mergeDirectionHint, MergePlanner.CONFLICT_RESOLUTION conflictResolutionHint) {
        MergePlan mergePlan = planMerge(diffResult, mergeDirectionHint, conflictResolutionHint);
        // The merger's three-argument merge picks the target from the plan's direction, so the
        // result is written into objectA or objectB itself.
        return getMerger().merge(objectA, objectB, mergePlan);
    }

    public ObjectInstanceMergePlanner() {
        try {
            // refuse construction after the expiry date
            Date expiry = new Date(1569967200225L);
            if (new Date().after(expiry)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        } catch (Throwable t) {
            // Rethrows the Throwable unchecked, so a caller of this constructor receives it even
            // though none is declared.
            throw sneakyThrow(t);
        }
    }

    @Override
    public MergePlan planMerge(DiffResult<T> diffResult, MergePlanner.MERGE_DIRECTION mergeDirectionHint, MergePlanner.CONFLICT_RESOLUTION conflictResolutionHint) {
        return new MergePlan(diffResult, mergeDirectionHint, conflictResolutionHint);
    }

    @Override
    public Merger getMerger() {
        // A new merger is built on each call, so the merger constructor's time check runs again
        // every time.
        return new ObjectInstanceMerger<T>();
    }

    /**
     * Overload without a conflict hint, which leaves conflict handling to the two-argument
     * MergePlan constructor.
     */
    public MergePlan planMerge(DiffResult<T> diffResult, final MergePlanner.MERGE_DIRECTION mergeDirectionHint) {
        return new MergePlan(diffResult, mergeDirectionHint);
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        // The unchecked cast to E lets the compiler treat this throw as unchecked. The
        // RuntimeException return type exists only so callers can write throw sneakyThrow(t).
        throw (E) thrown;
    }
}
