package org.bradetia.binding.erm;

import javax.measure.quantity.Pressure;
import javax.measure.unit.SI;
import javax.measure.unit.Unit;
import org.bradetia.lang.DoubleMeasure;

/**
 * A pressure, also a specific load (force per area).
 * <p>
 * A value (or a constant/distribution formula) with its unit; the standard unit is pascals.
 * Conversion between units is done by JScience ({@link #doubleValue(Unit)}, {@link #to(Unit)}).
 */
public class PressureMeasure extends DoubleMeasure<Pressure> {

    private static final long serialVersionUID = 1L;

    /** The standard unit: pascals. */
    public static final Unit<Pressure> STANDARD_UNIT = SI.PASCAL;

    /**
     * @param value the value in pascals
     */
    public PressureMeasure(double value) {
        super(value, STANDARD_UNIT);
    }
}
