package org.bradetia.util.validation.constraints;

public class DependencyValidationConstraint {
}
