package org.bradetia.util.filter;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.ClassUtils;
import org.bradetia.util.NumberHelper;

/**
 * Makes the comparators for attribute values of a class. A comparator made here matches the
 * values of its kind (numbers (any Number or numeric primitive), booleans, text (CharSequence or
 * character), dates, enum constants, or else instances of the class itself) that equal its
 * operand: numbers by value, text by its characters, comparable values (e.g. measures in other
 * units) by comparison; a null value matches a null operand as the factory was told.
 */
public final class ComparatorFactory {

    private ComparatorFactory() {
    }

    /**
     * @param type the class of the attribute values
     * @param nullMatches true if a null value matches a null operand
     * @return a new comparator for values of the class
     */
    public static Comparator getInstance(Class<?> type, boolean nullMatches) {
        if (type == null) {
            throw new IllegalArgumentException("no value class");
        }
        Class<?> boxed = ClassUtils.primitiveToWrapper(type);
        Collection<Class<?>> supported;
        if (Number.class.isAssignableFrom(boxed)) {
            supported = classes(Number.class, byte.class, short.class, int.class, long.class, float.class, double.class);
        } else if (boxed == Boolean.class) {
            supported = classes(Boolean.class, boolean.class);
        } else if (CharSequence.class.isAssignableFrom(boxed) || boxed == Character.class) {
            supported = classes(CharSequence.class, Character.class, char.class);
        } else if (Date.class.isAssignableFrom(boxed)) {
            supported = classes(Date.class);
        } else if (boxed.isEnum() || boxed == Enum.class) {
            supported = classes(Enum.class);
        } else {
            supported = classes(type);
        }
        return new EqualsComparator(supported, nullMatches);
    }

    private static Collection<Class<?>> classes(Class<?>... classes) {
        return Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(classes)));
    }

    /** matches the values that are instances of one of its classes and equal the operand */
    private static final class EqualsComparator implements Comparator {

        private final Collection<Class<?>> supported;
        private final boolean nullMatches;
        private Object operand;

        EqualsComparator(Collection<Class<?>> supported, boolean nullMatches) {
            this.supported = supported;
            this.nullMatches = nullMatches;
        }

        @Override
        public void setOperand(Object operand) {
            this.operand = operand;
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public boolean matches(Object value) {
            if (value == null || operand == null) {
                return value == operand && nullMatches;
            }
            for (Class<?> c : supported) {
                if (ClassUtils.primitiveToWrapper(c).isInstance(value)) {
                    if (value instanceof Number && operand instanceof Number) {
                        return NumberHelper.valueEquals((Number) value, (Number) operand);
                    }
                    if (value instanceof CharSequence || value instanceof Character) {
                        return value.toString().equals(operand.toString());
                    }
                    if (value instanceof Comparable && value.getClass().isInstance(operand)) {
                        return ((Comparable) value).compareTo(operand) == 0;
                    }
                    return value.equals(operand);
                }
            }
            return false;
        }

        @Override
        public Collection<Class<?>> getSupportedClasses() {
            return supported;
        }

        @Override
        public String toString() {
            Set<String> names = new LinkedHashSet<>();
            for (Class<?> c : supported) {
                names.add(c.getSimpleName());
            }
            return "values of " + names + " equal to " + operand + (nullMatches ? " (null equals null)" : "");
        }
    }
}
