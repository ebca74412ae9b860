package org.bradetia.binding.erm;

/**
 * A defect of a hull structure.
 */
public interface HullStructureDefect extends ErmObject {
}
