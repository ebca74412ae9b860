package org.bradetia.util.logical;

/**
 * The operators of logical terms and filter expressions (see {@link LogicalTerm#eval}).
 */
public enum LogicalOperator {
    /** Both operands are true. */
    AND,
    /** One of the operands is true. */
    OR,
    /** The operands are equal (a POID with empty fields matches as a pattern). */
    EQUALS,
    /** The left operand (collection, array, map keys or text) holds the right operand (or all its elements). */
    CONTAINS,
    /** Not {@link #CONTAINS}. */
    NOT_CONTAINS
}
