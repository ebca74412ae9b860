package org.bradetia.binding.erm;

/**
 * Kinds of catalogue properties.
 */
public enum CataloguePropertyType {
    STATIC,
    CONFIGURABLE,
    DYNAMIC;
}
