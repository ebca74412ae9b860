package org.bradetia.util;

/**
 * Enum helpers.
 */
public final class EnumHelper {

    private EnumHelper() {
    }

    /** The names of the constants, in the order given. */
    public static String[] getNames(Enum<?>[] values) {
        if (values == null) {
            return null;
        }
        String[] names = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            names[i] = values[i] == null ? null : values[i].name();
        }
        return names;
    }
}
