package org.bradetia.lang;

public class Counter {
}
