package org.bradetia.binding.erm;

import javax.measure.quantity.Temperature;
import javax.measure.unit.SI;
import javax.measure.unit.Unit;
import org.bradetia.lang.DoubleMeasure;

/**
 * A temperature.
 * <p>
 * A value (or a constant/distribution formula) with its unit; the standard unit is degrees Celsius.
 * Conversion between units is done by JScience ({@link #doubleValue(Unit)}, {@link #to(Unit)}).
 */
public class TemperatureMeasure extends DoubleMeasure<Temperature> {

    private static final long serialVersionUID = 1L;

    /** The standard unit: degrees Celsius. */
    public static final Unit<Temperature> STANDARD_UNIT = SI.CELSIUS;

    /**
     * @param value the value in degrees Celsius
     */
    public TemperatureMeasure(double value) {
        super(value, STANDARD_UNIT);
    }

    /**
     * @param formula a constant or a distribution formula (e.g. {@code uniform(1.0, 2.0)}), values in
     *                degrees Celsius
     */
    public TemperatureMeasure(String formula) {
        super(formula, STANDARD_UNIT);
    }
}
