package org.bradetia.binding.erm;

/**
 * A group of measurement points.
 */
public interface MeasurementGroup extends ErmObject {
}
