package org.bradetia.directory.event;

/**
 * Stand-in for the information server: the priority of an {@link Event}, ordered from low to high.
 */
public enum Priority {
    LOW,
    MEDIUM,
    HIGH;

    /**
     * @return true if this priority ranks strictly above the other one
     */
    public boolean greaterThan(Priority other) {
        return other == null || compareTo(other) > 0;
    }
}
