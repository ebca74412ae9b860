package org.bradetia.binding.erm;

import javax.measure.quantity.ElectricCurrent;
import javax.measure.unit.SI;
import javax.measure.unit.Unit;
import org.bradetia.lang.DoubleMeasure;

/**
 * An electric current (standard unit: ampere).
 */
public class CurrentMeasure extends DoubleMeasure<ElectricCurrent> {

    private static final long serialVersionUID = 1L;

    /** The unit in which a plain double value of this measure is given. */
    public static final Unit<ElectricCurrent> STANDARD_UNIT = SI.AMPERE;

    /** @param value the value in {@link #STANDARD_UNIT} */
    public CurrentMeasure(double value) {
        super(value, STANDARD_UNIT);
    }

    /** @param formula a constant, a distribution or a state dependent value in {@link #STANDARD_UNIT} */
    public CurrentMeasure(String formula) {
        super(formula, STANDARD_UNIT);
    }
}
