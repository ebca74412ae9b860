package org.bradetia.binding.erm;

/**
 * A locality entry of the directory.
 */
public interface Locality extends X500EntryLink {
}
