package org.bradetia.binding.erm;

/**
 * An indention found in a hull structure.
 */
public interface Indention extends HullStructureDefect {
}
