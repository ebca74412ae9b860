package org.bradetia.wrapper;

public class ObjectWrapper<T,U> {
}
