package org.bradetia.directory;

/**
 * Stand-in for the information server: the identifier of an entry in the directory database.
 * The embedded directory identifies its entries by name, so no member is needed here.
 */
public final class DBID {
    private DBID() {
    }
}
