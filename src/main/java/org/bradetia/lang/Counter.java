package org.bradetia.lang;

/**
 * A mutable int counter, e.g. to number the entries packed one after another.
 */
public class Counter {

    private int count;

    public Counter() {
        this(0);
    }

    public Counter(int start) {
        this.count = start;
    }

    /** Returns the current count and advances the counter by one. */
    public int next() {
        return count++;
    }
}
