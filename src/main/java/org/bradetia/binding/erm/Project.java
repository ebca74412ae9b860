package org.bradetia.binding.erm;

/**
 * A project entry of the information directory.
 */
public interface Project extends X500EntryLink {
}
