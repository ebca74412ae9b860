package org.bradetia.binding.erm;

/**
 * A table of measurements.
 */
public interface MeasurementTable extends ErmObject {
}
