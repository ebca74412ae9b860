package org.bradetia.binding.erm;

import javax.measure.quantity.Length;
import javax.measure.unit.SI;
import javax.measure.unit.Unit;
import org.bradetia.lang.DoubleMeasure;

/**
 * A length (standard unit: metre).
 */
public class LengthMeasure extends DoubleMeasure<Length> {

    private static final long serialVersionUID = 1L;

    /** The unit in which a plain double value of this measure is given. */
    public static final Unit<Length> STANDARD_UNIT = SI.METRE;

    /** @param value the value in {@link #STANDARD_UNIT} */
    public LengthMeasure(double value) {
        super(value, STANDARD_UNIT);
    }

    /** @param formula a constant, a distribution or a state dependent value in {@link #STANDARD_UNIT} */
    public LengthMeasure(String formula) {
        super(formula, STANDARD_UNIT);
    }

    public LengthMeasure(double value, Unit<Length> unit) {
        super(value, unit);
    }

    /** @return the measure of the value given in {@link #STANDARD_UNIT} */
    public static LengthMeasure valueOf(double value) {
        return new LengthMeasure(value);
    }
}
