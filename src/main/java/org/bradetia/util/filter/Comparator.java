package org.bradetia.util.filter;

public interface Comparator<T> {

    public static class Operator {
    }
}
