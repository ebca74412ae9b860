package org.bradetia.binding.erm;

import javax.measure.quantity.Power;
import javax.measure.unit.SI;
import javax.measure.unit.Unit;
import org.bradetia.lang.DoubleMeasure;

/**
 * A power (e.g. of a panel line or welding equipment).
 * <p>
 * A value (or a constant/distribution formula) with its unit; the standard unit is watts.
 * Conversion between units is done by JScience ({@link #doubleValue(Unit)}, {@link #to(Unit)}).
 */
public class PowerMeasure extends DoubleMeasure<Power> {

    private static final long serialVersionUID = 1L;

    /** The standard unit: watts. */
    public static final Unit<Power> STANDARD_UNIT = SI.WATT;

    /**
     * @param value the value in watts
     */
    public PowerMeasure(double value) {
        super(value, STANDARD_UNIT);
    }

    /**
     * @param formula a constant or a distribution formula (e.g. {@code uniform(1.0, 2.0)}), values in
     *                watts
     */
    public PowerMeasure(String formula) {
        super(formula, STANDARD_UNIT);
    }
}
