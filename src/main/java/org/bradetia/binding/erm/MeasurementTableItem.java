package org.bradetia.binding.erm;

/**
 * An item of a measurement table.
 */
public interface MeasurementTableItem extends ErmObject {
}
