package org.bradetia.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.function.Function;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.bradetia.binding.POID;

/**
 * Collection helpers: null safe emptiness tests, building sets and maps, flattening, copying and
 * formatting collections for logs.
 */
public final class CollectionsHelper {

    private CollectionsHelper() {
    }

    public static boolean isNullOrEmpty(Collection<?> c) {
        return CollectionUtils.isEmpty(c);
    }

    public static boolean isNullOrEmpty(Map<?, ?> m) {
        return MapUtils.isEmpty(m);
    }

    public static boolean isNotEmpty(Collection<?> c) {
        return CollectionUtils.isNotEmpty(c);
    }

    public static boolean isNotEmpty(Map<?, ?> m) {
        return MapUtils.isNotEmpty(m);
    }

    /** The number of elements, 0 for null. */
    public static int size(Collection<?> c) {
        return c == null ? 0 : c.size();
    }

    /** The first element in iteration order, null for a null or empty collection. */
    public static <T> T getFirstItem(Collection<T> c) {
        if (c == null || c.isEmpty()) {
            return null;
        }
        Iterator<T> it = c.iterator();
        return it.hasNext() ? it.next() : null;
    }

    /** A modifiable set of the items, in the order given. */
    @SafeVarargs
    public static <T> Set<T> newSet(T... items) {
        Set<T> set = new LinkedHashSet<>();
        if (items != null) {
            set.addAll(Arrays.asList(items));
        }
        return set;
    }

    /** A modifiable sorted set of the items in their natural order. */
    @SafeVarargs
    public static <T> SortedSet<T> newSortedSet(T... items) {
        SortedSet<T> set = new TreeSet<>();
        if (items != null) {
            set.addAll(Arrays.asList(items));
        }
        return set;
    }

    /**
     * A modifiable sorted set of the items in the comparator's order; items the comparator finds
     * equal collapse into one.
     */
    @SafeVarargs
    public static <T> SortedSet<T> newSortedSet(Comparator<? super T> comparator, T... items) {
        SortedSet<T> set = new TreeSet<>(comparator);
        if (items != null) {
            set.addAll(Arrays.asList(items));
        }
        return set;
    }

    /** A modifiable map of the pairs, in the order given; a later pair wins over an earlier key. */
    @SafeVarargs
    public static <K, V> Map<K, V> newMap(Pair<? extends K, ? extends V>... pairs) {
        Map<K, V> map = new LinkedHashMap<>();
        if (pairs != null) {
            for (Pair<? extends K, ? extends V> p : pairs) {
                map.put(p.getKey(), p.getValue());
            }
        }
        return map;
    }

    /** A new modifiable list with the elements (empty for null). */
    public static <T> List<T> cloneAsList(Collection<? extends T> c) {
        return c == null ? new ArrayList<>() : new ArrayList<>(c);
    }

    /**
     * All elements, with the elements of nested collections (at any depth) taken in place of the
     * collections, in iteration order. Null gives an empty list.
     */
    @SuppressWarnings("unchecked")
    public static <T> Collection<T> flatten(Collection<?> c) {
        List<Object> result = new ArrayList<>();
        if (c != null) {
            flattenInto(c, result);
        }
        return (Collection<T>) result;
    }

    private static void flattenInto(Collection<?> c, List<Object> result) {
        for (Object o : c) {
            if (o instanceof Collection) {
                flattenInto((Collection<?>) o, result);
            } else {
                result.add(o);
            }
        }
    }

    /**
     * A copy of the collection in which nested collections are copied too (at any depth); the
     * other elements are shared. The copy is a list, sorted set or set like the original.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static <C extends Collection> C deepCopy(C c) {
        if (c == null) {
            return null;
        }
        Collection copy;
        if (c instanceof SortedSet) {
            copy = new TreeSet(((SortedSet) c).comparator());
        } else if (c instanceof LinkedHashSet) {
            copy = new LinkedHashSet();
        } else if (c instanceof Set) {
            copy = new HashSet();
        } else if (c instanceof LinkedList) {
            copy = new LinkedList();
        } else {
            copy = new ArrayList();
        }
        for (Object o : c) {
            copy.add(o instanceof Collection ? deepCopy((Collection) o) : o);
        }
        return (C) copy;
    }

    /**
     * The elements of the given model type: POIDs that identify an object of that type
     * ({@link POID#isA(Class)}) and objects that are instances of it; the order is kept.
     */
    @SuppressWarnings("unchecked")
    public static <R> List<R> filterERM(Collection<?> items, Class<?> type) {
        List<R> result = new ArrayList<>();
        if (items == null) {
            return result;
        }
        for (Object o : items) {
            if (o instanceof POID ? ((POID<?>) o).isA(type) : type.isInstance(o)) {
                result.add((R) o);
            }
        }
        return result;
    }

    /** The elements, one per line. */
    public static String formatAsColumn(Collection<?> c) {
        return formatAsColumn(c, String::valueOf);
    }

    /** The elements formatted by the function, one per line. */
    public static <T> String formatAsColumn(Collection<T> c, Function<? super T, String> formatter) {
        StringBuilder sb = new StringBuilder();
        if (c != null) {
            for (T item : c) {
                sb.append(StringHelper.LINEFEED).append("  ").append(formatter.apply(item));
            }
        }
        return sb.toString();
    }

    /** The entries of the map, one "key: value" per line; collection values one element per line. */
    public static String formatAsColumns(Map<?, ?> map) {
        StringBuilder sb = new StringBuilder();
        if (map != null) {
            for (Map.Entry<?, ?> e : map.entrySet()) {
                sb.append(StringHelper.LINEFEED).append("  ").append(e.getKey()).append(": ");
                if (e.getValue() instanceof Collection) {
                    for (Object o : (Collection<?>) e.getValue()) {
                        sb.append(StringHelper.LINEFEED).append("    ").append(o);
                    }
                } else {
                    sb.append(e.getValue());
                }
            }
        }
        return sb.toString();
    }

    /** The elements as "[a, b, c]", "null" for null. */
    public static String toFormattedString(Collection<?> c) {
        if (c == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("[");
        boolean first = true;
        for (Object o : c) {
            if (!first) {
                sb.append(", ");
            }
            first = false;
            sb.append(Objects.toString(o));
        }
        return sb.append(']').toString();
    }

}
