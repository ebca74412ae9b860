package org.bradetia.directory;

/**
 * Stand-in for the information server: there is no open connection
 * (see {@link ConnectionManager#getCurrentConnection()}).
 */
public class NoSuchConnectionException extends DirectoryException {
    private static final long serialVersionUID = 1L;

    public NoSuchConnectionException(String message) {
        super(message);
    }
}
