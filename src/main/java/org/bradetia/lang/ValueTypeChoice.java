package org.bradetia.lang;

import org.bradetia.binding.erm.ValueType;

/**
 * Turns a choice among the value type names into the {@link ValueType}.
 */
public class ValueTypeChoice {

    private ValueTypeChoice() {
    }

    /** The value type named by the choice, or null for no choice. */
    public static ValueType toValueType(StringChoice choice) {
        if (choice == null || choice.getChoice() == null || choice.getChoice().isEmpty()) {
            return null;
        }
        return ValueType.valueOf(choice.getChoice());
    }
}
