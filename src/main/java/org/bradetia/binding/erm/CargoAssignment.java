package org.bradetia.binding.erm;

/**
 * Assignment of cargo to a transport.
 */
public interface CargoAssignment extends ErmObject {
}
