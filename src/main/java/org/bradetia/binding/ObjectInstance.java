package org.bradetia.binding;

public interface ObjectInstance<T> {
}
