package org.bradetia.binding.erm;

/**
 * A buckling found in a hull structure.
 */
public interface Buckling extends HullStructureDefect {
}
