package org.bradetia.binding.erm;

/**
 * A building of a production location.
 */
public interface Building extends Location {
}
