package org.bradetia.binding.erm;

/**
 * Kinds of expressions.
 */
public enum ExpressionType {
    CONSTANT,
    FORMULA,
    QUERY;
}
