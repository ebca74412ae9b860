package org.bradetia.binding.erm;

/**
 * The welding positions.
 */
public enum WeldingPosition {
    FLAT
}
