package org.bradetia.util.filter;

import java.util.Collection;

/**
 * Decides whether an attribute value matches a rule term ({@link RuleTerm}): the value is compared
 * with the operand of the term.
 */
public interface Comparator {

    /** How a rule term compares attribute values. */
    enum Operator {
        /** the attribute value must equal the operand */
        EQUALS
    }

    /** Sets the operand of the term, which the values are compared with. */
    void setOperand(Object operand);

    /** @return true if the value matches the operand */
    boolean matches(Object value);

    /** @return the classes of the values this comparator handles */
    Collection<Class<?>> getSupportedClasses();
}
