package org.bradetia.binding.erm;

/**
 * A location used for production.
 */
public interface ProductionLocation extends Location {
}
