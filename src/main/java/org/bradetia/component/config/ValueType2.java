package org.bradetia.component.config;

/**
 * The value types of the type column read by {@link AbstractValueSpecParser} (a unit in brackets,
 * "[mm]", makes a quantity).
 */
public enum ValueType2 {
    bool,
    count,
    integer,
    decimal,
    enumType,
    string,
    list,
    collection
}
