package org.bradetia.component.config;

/**
 * Flags of the flag column of a group row read by {@link AbstractValueSpecParser}.
 */
public enum SpecFlag {
    /** the row starts a group whose value rows are not read as values of their own */
    groupStart
}
