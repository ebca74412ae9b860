package org.bradetia.binding.erm;

import javax.measure.quantity.Dimensionless;
import javax.measure.unit.Unit;
import org.bradetia.lang.DoubleMeasure;

/**
 * A dimensionless ratio or count.
 * <p>
 * A value (or a constant/distribution formula) with its unit; the standard unit is plain numbers.
 * Conversion between units is done by JScience ({@link #doubleValue(Unit)}, {@link #to(Unit)}).
 */
public class RatioMeasure extends DoubleMeasure<Dimensionless> {

    private static final long serialVersionUID = 1L;

    /** The standard unit: plain numbers. */
    public static final Unit<Dimensionless> STANDARD_UNIT = Unit.ONE;

    /**
     * @param value the value in plain numbers
     */
    public RatioMeasure(double value) {
        super(value, STANDARD_UNIT);
    }
}
