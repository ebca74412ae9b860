package org.bradetia.util;

public class ClassMap<T> {
}
