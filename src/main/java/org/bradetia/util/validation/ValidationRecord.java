package org.bradetia.util.validation;

public class ValidationRecord<T> {
}
