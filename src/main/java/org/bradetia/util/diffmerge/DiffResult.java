package org.bradetia.util.diffmerge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The attributes in which two objects A and B differ, in the order found.
 *
 * @param <T> the type of the objects
 */
public class DiffResult<T> {

    private final T a;
    private final T b;
    private final List<DiffResultEntry> entries = new ArrayList<>();

    public DiffResult(T a, T b) {
        this.a = a;
        this.b = b;
    }

    public T getA() {
        return a;
    }

    public T getB() {
        return b;
    }

    /** Adds a difference. */
    public void add(DiffResultEntry entry) {
        entries.add(entry);
    }

    /** @return the differences (unmodifiable) */
    public List<DiffResultEntry> getEntries() {
        return Collections.unmodifiableList(entries);
    }
}
