package org.bradetia.binding;

public class POID<T> {

    public static class MaskMode {
    }
}
