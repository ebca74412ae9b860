package org.bradetia.util.validation;

public class ValidationReport<T> {
}
