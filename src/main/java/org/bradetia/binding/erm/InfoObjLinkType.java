package org.bradetia.binding.erm;

/**
 * Kinds of links between information objects.
 */
public enum InfoObjLinkType {
    DEPENDENCY,
    SEQUENCE;
}
