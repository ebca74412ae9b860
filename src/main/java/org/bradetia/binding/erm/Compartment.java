package org.bradetia.binding.erm;

/**
 * A compartment of a ship.
 */
public interface Compartment extends ErmObject {
}
