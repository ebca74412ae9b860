package org.bradetia.binding.erm;

import javax.measure.quantity.Force;
import javax.measure.unit.SI;
import javax.measure.unit.Unit;
import org.bradetia.lang.DoubleMeasure;

/**
 * A weight: the gravity force of a mass.
 * <p>
 * A value (or a constant/distribution formula) with its unit; the standard unit is newtons.
 * Conversion between units is done by JScience ({@link #doubleValue(Unit)}, {@link #to(Unit)}).
 */
public class WeightMeasure extends DoubleMeasure<Force> {

    private static final long serialVersionUID = 1L;

    /** The standard unit: newtons. */
    public static final Unit<Force> STANDARD_UNIT = SI.NEWTON;

    /**
     * @param value the value in newtons
     */
    public WeightMeasure(double value) {
        super(value, STANDARD_UNIT);
    }
}
