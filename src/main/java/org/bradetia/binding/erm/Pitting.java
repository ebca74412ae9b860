package org.bradetia.binding.erm;

/**
 * A pitting defect found in a hull survey.
 */
public interface Pitting extends HullStructureDefect {
}
