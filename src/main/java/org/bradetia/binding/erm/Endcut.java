package org.bradetia.binding.erm;

/**
 * An end cut of a profile.
 */
public interface Endcut extends SteelFeature {
}
