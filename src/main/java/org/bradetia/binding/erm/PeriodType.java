package org.bradetia.binding.erm;

/**
 * The kinds of periods.
 */
public enum PeriodType {
    PROCESS_DURATION,
    WEEK
}
