package org.bradetia.binding.erm;

/**
 * The context (directory entry) objects live in.
 */
public interface Context extends X500EntryLink {
}
