package org.bradetia.wrapper;

/**
 * A marker interface that allows a wrapper to suggest that an attribute should not
 * be automatically loaded.
 */
public interface NonAutoLoadable {
}
