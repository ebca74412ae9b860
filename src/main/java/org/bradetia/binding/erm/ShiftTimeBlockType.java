package org.bradetia.binding.erm;

/**
 * The kinds of shift time blocks.
 */
public enum ShiftTimeBlockType {
    ACTIVE,
    BREAK,
    FLEX_ACTIVE,
    FLEX_BREAK
}
