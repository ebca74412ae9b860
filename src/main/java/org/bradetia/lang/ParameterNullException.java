package org.bradetia.lang;

/**
 * Thrown when a required parameter is null (or empty). The message names the parameter.
 * Not an IllegalArgumentException: the parsers catch both side by side.
 */
public class ParameterNullException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ParameterNullException(String parameterName) {
        super("parameter must not be null: " + parameterName);
    }
}
