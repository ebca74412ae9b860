package org.bradetia.binding.erm;

import javax.measure.quantity.Quantity;
import javax.measure.unit.SI;
import javax.measure.unit.Unit;
import org.bradetia.lang.DoubleMeasure;

/**
 * An area worked per time, e.g. the painting or cleaning capacity of an equipment (standard unit: square metre per second).
 */
public class AreaRateMeasure extends DoubleMeasure<AreaRateMeasure.AreaRate> {

    /** The quantity area per time. */
    public interface AreaRate extends Quantity {
        /** Square metre per second. */
        @SuppressWarnings("unchecked")
        Unit<AreaRate> UNIT = (Unit<AreaRate>) SI.SQUARE_METRE.divide(SI.SECOND);
    }

    private static final long serialVersionUID = 1L;

    /** The unit in which a plain double value of this measure is given. */
    public static final Unit<AreaRateMeasure.AreaRate> STANDARD_UNIT = AreaRate.UNIT;

    /** @param value the value in {@link #STANDARD_UNIT} */
    public AreaRateMeasure(double value) {
        super(value, STANDARD_UNIT);
    }

    /** @param formula a constant, a distribution or a state dependent value in {@link #STANDARD_UNIT} */
    public AreaRateMeasure(String formula) {
        super(formula, STANDARD_UNIT);
    }
}
