package org.bradetia.util;

import java.util.function.Supplier;

import org.bradetia.lang.ParameterNullException;

/**
 * Argument checks that fail with an exception naming the argument.
 */
public final class Assertions {

    private Assertions() {
    }

    /**
     * Hands the value back when it is not null.
     *
     * @throws ParameterNullException when it is null
     */
    public static <T> T notNull(String name, T value) {
        if (value == null) {
            throw new ParameterNullException(name);
        }
        return value;
    }

    /**
     * @throws IllegalArgumentException with the message when the condition does not hold
     */
    public static void isTrue(String message, boolean condition) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Computes a value and hands it back when it is not null.
     *
     * @throws IllegalArgumentException with the message when the value is null
     */
    public static <T> T check(String message, Supplier<T> supplier) {
        T value = supplier.get();
        if (value == null) {
            throw new IllegalArgumentException(message);
        }
        return value;
    }
}
