package org.bradetia.util.diffmerge;

public class DiffCalculatorBase<T> {
}
