package org.bradetia.jeb;

/**
 * Thrown when a committed (persistent, immutable) object version is to be changed.
 * <p>
 * Stand-in for the object store (early-bound objects) that is not available here.
 */
public class ObjectCommittedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ObjectCommittedException(String message) {
        super(message);
    }

    public ObjectCommittedException(String message, Throwable cause) {
        super(message, cause);
    }
}
