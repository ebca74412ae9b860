package org.bradetia.component.config;

public class AbstractValueDescriptor<T> {

    public static class Header {
    }

    public static class Type {
    }

    public static class Value {
    }
}
