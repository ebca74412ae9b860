package org.bradetia.binding.erm;

/**
 * A person entry of the directory.
 */
public interface InetOrgPerson extends X500EntryLink {
}
