package org.bradetia.binding.erm;

/**
 * The types of ships.
 */
public enum ShipType {
}
