package org.bradetia.objects;

public class Query<T> {

    public static class Mode {
    }
}
