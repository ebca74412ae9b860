package org.bradetia.binding.erm;

/**
 * A crack found in a hull structure.
 */
public interface Crack extends HullStructureDefect {
}
