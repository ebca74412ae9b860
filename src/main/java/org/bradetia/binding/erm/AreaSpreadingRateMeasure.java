package org.bradetia.binding.erm;

import javax.measure.quantity.Quantity;
import javax.measure.unit.SI;
import javax.measure.unit.Unit;
import org.bradetia.lang.DoubleMeasure;

/**
 * The area covered per volume of a coating, the spreading rate of a paint (standard unit: square metre per cubic metre).
 */
public class AreaSpreadingRateMeasure extends DoubleMeasure<AreaSpreadingRateMeasure.AreaSpreadingRate> {

    /** The quantity area per volume. */
    public interface AreaSpreadingRate extends Quantity {
        /** Square metre per cubic metre. */
        @SuppressWarnings("unchecked")
        Unit<AreaSpreadingRate> UNIT = (Unit<AreaSpreadingRate>) SI.SQUARE_METRE.divide(SI.CUBIC_METRE);
    }

    private static final long serialVersionUID = 1L;

    /** The unit in which a plain double value of this measure is given. */
    public static final Unit<AreaSpreadingRateMeasure.AreaSpreadingRate> STANDARD_UNIT = AreaSpreadingRate.UNIT;

    /** @param value the value in {@link #STANDARD_UNIT} */
    public AreaSpreadingRateMeasure(double value) {
        super(value, STANDARD_UNIT);
    }

    /** @param formula a constant, a distribution or a state dependent value in {@link #STANDARD_UNIT} */
    public AreaSpreadingRateMeasure(String formula) {
        super(formula, STANDARD_UNIT);
    }
}
