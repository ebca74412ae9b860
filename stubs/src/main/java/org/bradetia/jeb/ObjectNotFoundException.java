package org.bradetia.jeb;

/**
 * Thrown when an object cannot be found or loaded (e.g. when a proxy is resolved).
 * <p>
 * Stand-in for the object store (early-bound objects) that is not available here.
 */
public class ObjectNotFoundException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ObjectNotFoundException(String message) {
        super(message);
    }

    public ObjectNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
