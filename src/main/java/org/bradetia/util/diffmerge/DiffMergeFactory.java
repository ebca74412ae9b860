package org.bradetia.util.diffmerge;

import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The comparators that decide whether two attribute values differ, by value type. A comparator
 * registered for a class or interface also serves its subtypes (the nearest registered supertype
 * wins). compare(a, b) == 0 means no difference.
 */
public final class DiffMergeFactory {

    private static final Map<Class<?>, Comparator<?>> COMPARATORS = new ConcurrentHashMap<>();

    private DiffMergeFactory() {
    }

    /** Registers (or replaces) the comparator for the values of the type. */
    public static <T> void registerDiffComparator(Class<T> type, Comparator<? super T> comparator) {
        if (type == null || comparator == null) {
            throw new IllegalArgumentException("type and comparator are needed");
        }
        COMPARATORS.put(type, comparator);
    }

    /**
     * @return the comparator registered for the type or its nearest registered supertype, or null
     *         if there is none
     */
    @SuppressWarnings("unchecked")
    public static <T> Comparator<? super T> getDiffComparator(Class<T> type) {
        if (type == null) {
            return null;
        }
        Comparator<?> exact = COMPARATORS.get(type);
        if (exact != null) {
            return (Comparator<? super T>) exact;
        }
        Class<?> best = null;
        for (Class<?> registered : COMPARATORS.keySet()) {
            if (registered.isAssignableFrom(type) && (best == null || best.isAssignableFrom(registered))) {
                best = registered;
            }
        }
        return best == null ? null : (Comparator<? super T>) COMPARATORS.get(best);
    }
}
