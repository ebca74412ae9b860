/*
 * Holds one string checked at construction against a copy of the allowed choices. Ordering,
 * equality and hashing go by the chosen string alone, so values with different choice sets but the
 * same string are equal.
 */
package org.bradetia.lang;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * A string value chosen from a fixed set of allowed choices.
 */
public class StringChoice implements Comparable<StringChoice> {

    private final Set<String> choices;
    private final String choice;

    public StringChoice(Set<String> choices, String choice) {
        this.choices = choices == null ? Collections.emptySet() : Collections.unmodifiableSet(new LinkedHashSet<>(choices));
        // A null or empty choice set accepts any string, and a null choice is always accepted.
        if (choice != null && !this.choices.isEmpty() && !this.choices.contains(choice)) {
            throw new IllegalArgumentException("'" + choice + "' is not one of " + this.choices);
        }
        this.choice = choice;
    }

    public String getChoice() {
        return choice;
    }

    @Override
    public int compareTo(StringChoice other) {
        // Nulls sort first: a null other, or a null own choice against a set one, ranks lower;
        // e.g. null against "A" gives -1.
        if (other == null) {
            return 1;
        }
        if (choice == null) {
            return other.choice == null ? 0 : -1;
        }
        return other.choice == null ? 1 : choice.compareTo(other.choice);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StringChoice && Objects.equals(choice, ((StringChoice) o).choice);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(choice);
    }

    @Override
    public String toString() {
        return choice;
    }
}
