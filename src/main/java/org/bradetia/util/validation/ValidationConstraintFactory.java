package org.bradetia.util.validation;

public class ValidationConstraintFactory {
}
