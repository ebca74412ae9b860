package org.bradetia.lang;

import java.util.Collection;
import java.util.TreeSet;

/**
 * A sorted set of integers (e.g. the days of a shift block), with the navigation methods of
 * {@link TreeSet} such as {@code first()} and {@code higher(int)}.
 */
public class SetOfInteger extends TreeSet<Integer> {

    private static final long serialVersionUID = 1L;

    public SetOfInteger(Collection<Integer> values) {
        super();
        if (values != null) {
            addAll(values);
        }
    }
}
