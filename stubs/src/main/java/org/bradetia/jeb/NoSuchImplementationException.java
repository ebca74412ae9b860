package org.bradetia.jeb;

/**
 * Thrown when an ObjectSet is requested from an implementation of the object store that does not exist.
 * <p>
 * Stand-in for the object store (early-bound objects) that is not available here.
 */
public class NoSuchImplementationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public NoSuchImplementationException(String message) {
        super(message);
    }

    public NoSuchImplementationException(String message, Throwable cause) {
        super(message, cause);
    }
}
