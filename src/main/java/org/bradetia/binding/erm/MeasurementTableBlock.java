package org.bradetia.binding.erm;

/**
 * A block of a measurement table.
 */
public interface MeasurementTableBlock extends ErmObject {
}
