package org.bradetia.binding.erm;

import javax.measure.quantity.Duration;
import javax.measure.unit.SI;
import javax.measure.unit.Unit;
import org.bradetia.lang.DoubleMeasure;
import org.jscience.physics.amount.Amount;

/**
 * A time span (duration or point in time on a time line).
 * <p>
 * A value (or a constant/distribution formula) with its unit; the standard unit is seconds.
 * Conversion between units is done by JScience ({@link #doubleValue(Unit)}, {@link #to(Unit)}).
 */
public class TimeMeasure extends DoubleMeasure<Duration> {

    private static final long serialVersionUID = 1L;

    /** The standard unit: seconds. */
    public static final Unit<Duration> STANDARD_UNIT = SI.SECOND;

    /**
     * @param value the value in seconds
     */
    public TimeMeasure(double value) {
        super(value, STANDARD_UNIT);
    }

    /**
     * @param value the value in the given unit
     * @param unit  the unit of the value
     */
    public TimeMeasure(double value, Unit<Duration> unit) {
        super(value, unit);
    }

    /**
     * @param amount an amount of this quantity, converted to seconds
     */
    public TimeMeasure(Amount<Duration> amount) {
        super(amount, STANDARD_UNIT);
    }

    /**
     * @param value the value in seconds
     * @return the measure
     */
    public static TimeMeasure valueOf(double value) {
        return new TimeMeasure(value);
    }
}
