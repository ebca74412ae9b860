package org.bradetia.util.validation;

public class ValidationType {
}
