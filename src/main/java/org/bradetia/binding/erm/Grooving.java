package org.bradetia.binding.erm;

/**
 * A grooving found in a hull structure.
 */
public interface Grooving extends HullStructureDefect {
}
