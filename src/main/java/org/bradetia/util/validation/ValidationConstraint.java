package org.bradetia.util.validation;

public class ValidationConstraint {

    public static class ValidationConstraintType {
    }
}
