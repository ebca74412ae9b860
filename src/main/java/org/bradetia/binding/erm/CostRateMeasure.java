package org.bradetia.binding.erm;

import javax.measure.unit.Unit;
import org.bradetia.lang.DoubleMeasure;
import org.bradetia.util.unit.CostRate;

/**
 * A cost per time (standard unit: {@link CostRate#UNIT}).
 */
public class CostRateMeasure extends DoubleMeasure<CostRate> {

    private static final long serialVersionUID = 1L;

    /** The unit in which a plain double value of this measure is given. */
    public static final Unit<CostRate> STANDARD_UNIT = CostRate.UNIT;

    /** @param value the value in {@link #STANDARD_UNIT} */
    public CostRateMeasure(double value) {
        super(value, STANDARD_UNIT);
    }

    /** @param formula a constant, a distribution or a state dependent value in {@link #STANDARD_UNIT} */
    public CostRateMeasure(String formula) {
        super(formula, STANDARD_UNIT);
    }
}
