package org.bradetia.binding.erm;

import javax.measure.quantity.Area;
import javax.measure.unit.SI;
import javax.measure.unit.Unit;
import org.bradetia.lang.DoubleMeasure;

/**
 * An area (standard unit: square metre).
 */
public class AreaMeasure extends DoubleMeasure<Area> {

    private static final long serialVersionUID = 1L;

    /** The unit in which a plain double value of this measure is given. */
    public static final Unit<Area> STANDARD_UNIT = SI.SQUARE_METRE;

    /** @param value the value in {@link #STANDARD_UNIT} */
    public AreaMeasure(double value) {
        super(value, STANDARD_UNIT);
    }

    /** @param formula a constant, a distribution or a state dependent value in {@link #STANDARD_UNIT} */
    public AreaMeasure(String formula) {
        super(formula, STANDARD_UNIT);
    }

    public AreaMeasure(double value, Unit<Area> unit) {
        super(value, unit);
    }

    /** @return the measure of the value given in {@link #STANDARD_UNIT} */
    public static AreaMeasure valueOf(double value) {
        return new AreaMeasure(value);
    }
}
