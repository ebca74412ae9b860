package org.bradetia.binding.erm;

/**
 * How a parameter enters a calculation.
 */
public enum ParameterCharacteristic {
    ANY,
    FACTOR,
    TERM
}
