package org.bradetia.jeb;

/**
 * Error of the object store.
 * <p>
 * Stand-in for the object store (early-bound objects) that is not available here.
 */
public class JEBException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public JEBException(String message) {
        super(message);
    }

    public JEBException(String message, Throwable cause) {
        super(message, cause);
    }
}
