package org.bradetia.util.filter;

/**
 * Thrown when a filter cannot evaluate an object (e.g. its attribute cannot be read).
 */
public class FilterException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FilterException(String message, Throwable cause) {
        super(message, cause);
    }
}
