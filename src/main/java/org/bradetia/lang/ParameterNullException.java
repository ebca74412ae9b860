package org.bradetia.lang;

/**
 * Thrown when a required parameter is null (or empty). The message names the parameter.
 */
public class ParameterNullException extends IllegalArgumentException {

    private static final long serialVersionUID = 1L;

    public ParameterNullException(String parameterName) {
        super("parameter must not be null: " + parameterName);
    }
}
