package org.bradetia.util.validation;

/**
 * How a change of an attribute value is validated.
 */
public enum ValidationType {
    /** The value is set without validation. */
    noValidation,
    /** The value is validated; a failed validation throws an exception and the value is not set. */
    throwException,
    /** The value is validated and set even when the validation fails (the issues are reported). */
    forceSetting
}
