package org.bradetia.directory;

/**
 * Stand-in for the information server: an entry (directory entry, object set, object manager for
 * an RCID) that was asked for does not exist.
 */
public class NoEntryFoundException extends DirectoryException {
    private static final long serialVersionUID = 1L;

    public NoEntryFoundException(String message) {
        super(message);
    }
}
