package org.bradetia.util.filter;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.ClassUtils;

/**
 * Makes the comparators for attribute values of a class. A comparator made here matches the
 * values of its kind: numbers (any Number or numeric primitive), booleans, text (CharSequence or
 * character), dates, enum constants, or else instances of the class itself; null matches as the
 * factory was told.
 */
public final class ComparatorFactory {

    private ComparatorFactory() {
    }

    /**
     * @param type the class of the attribute values
     * @param nullMatches true if a null value matches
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
        return new KindComparator(supported, nullMatches);
    }

    private static Collection<Class<?>> classes(Class<?>... classes) {
        return Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(classes)));
    }

    /** matches the values that are instances of one of its classes */
    private static final class KindComparator implements Comparator {

        private final Collection<Class<?>> supported;
        private final boolean nullMatches;

        KindComparator(Collection<Class<?>> supported, boolean nullMatches) {
            this.supported = supported;
            this.nullMatches = nullMatches;
        }

        @Override
        public boolean matches(Object value) {
            if (value == null) {
                return nullMatches;
            }
            for (Class<?> c : supported) {
                if (ClassUtils.primitiveToWrapper(c).isInstance(value)) {
                    return true;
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
            return "values of " + names + (nullMatches ? " or null" : "");
        }
    }
}
