package org.bradetia.binding.erm;

import javax.measure.quantity.Mass;
import javax.measure.unit.SI;
import javax.measure.unit.Unit;
import org.bradetia.lang.DoubleMeasure;

/**
 * A mass (standard unit: kilogram).
 */
public class MassMeasure extends DoubleMeasure<Mass> {

    private static final long serialVersionUID = 1L;

    /** The unit in which a plain double value of this measure is given. */
    public static final Unit<Mass> STANDARD_UNIT = SI.KILOGRAM;

    /** @param value the value in {@link #STANDARD_UNIT} */
    public MassMeasure(double value) {
        super(value, STANDARD_UNIT);
    }

    /** @param formula a constant, a distribution or a state dependent value in {@link #STANDARD_UNIT} */
    public MassMeasure(String formula) {
        super(formula, STANDARD_UNIT);
    }

    public MassMeasure(double value, Unit<Mass> unit) {
        super(value, unit);
    }

    /** @return the measure of the value given in {@link #STANDARD_UNIT} */
    public static MassMeasure valueOf(double value) {
        return new MassMeasure(value);
    }
}
