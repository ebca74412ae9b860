package org.bradetia.util.filter;

import java.util.Collection;

/**
 * Decides whether an attribute value matches a rule term ({@link RuleTerm}).
 */
public interface Comparator {

    /** How a rule term compares attribute values. */
    enum Operator {
        /** the attribute value must match the term */
        EQUALS
    }

    /** @return true if the value matches */
    boolean matches(Object value);

    /** @return the classes of the values this comparator handles */
    Collection<Class<?>> getSupportedClasses();
}
