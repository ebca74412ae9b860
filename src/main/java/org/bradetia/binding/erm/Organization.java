package org.bradetia.binding.erm;

/**
 * An organization entry of the directory.
 */
public interface Organization extends X500EntryLink {
    String getOrganizationName();
}
