package org.bradetia.binding.erm;

/**
 * Positions of measurements.
 */
public enum MeasurementPositionType {
}
