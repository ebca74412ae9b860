package org.bradetia.binding.erm;

/**
 * Modes of operation of equipment.
 */
public enum ModeOfOperation {
    MANUAL,
    SEMI_AUTOMATIC,
    AUTOMATIC;
}
