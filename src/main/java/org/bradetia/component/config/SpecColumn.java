package org.bradetia.component.config;

/**
 * The columns of a value specification sheet read by {@link AbstractValueSpecParser} (matched
 * case-insensitively with the header row).
 */
public enum SpecColumn {
    name,
    group,
    flag,
    type,
    index,
    description,
    header,
    options,
    min,
    max,
    value,
    required,
    collection
}
