package org.bradetia.binding.erm;

import javax.measure.quantity.Angle;
import javax.measure.unit.SI;
import javax.measure.unit.Unit;
import org.bradetia.lang.DoubleMeasure;

/**
 * A plane angle (standard unit: radian).
 */
public class AngleMeasure extends DoubleMeasure<Angle> {

    private static final long serialVersionUID = 1L;

    /** The unit in which a plain double value of this measure is given. */
    public static final Unit<Angle> STANDARD_UNIT = SI.RADIAN;

    /** @param value the value in {@link #STANDARD_UNIT} */
    public AngleMeasure(double value) {
        super(value, STANDARD_UNIT);
    }

    /** @param formula a constant, a distribution or a state dependent value in {@link #STANDARD_UNIT} */
    public AngleMeasure(String formula) {
        super(formula, STANDARD_UNIT);
    }
}
