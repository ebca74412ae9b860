package org.bradetia.directory;

/**
 * Stand-in for the information server: a failure of the embedded directory or store (unreadable
 * folder, malformed entry, unreachable server address, ...).
 */
public class DirectoryException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public DirectoryException(String message) {
        super(message);
    }

    public DirectoryException(String message, Throwable cause) {
        super(message, cause);
    }
}
