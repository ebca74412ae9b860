package org.bradetia.binding.erm;

/**
 * A measurement session.
 */
public interface MeasurementSession extends ErmObject {
}
