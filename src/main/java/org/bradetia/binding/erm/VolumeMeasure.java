package org.bradetia.binding.erm;

import javax.measure.quantity.Volume;
import javax.measure.unit.SI;
import javax.measure.unit.Unit;
import org.bradetia.lang.DoubleMeasure;
import org.jscience.physics.amount.Amount;

/**
 * A volume.
 * <p>
 * A value (or a constant/distribution formula) with its unit; the standard unit is cubic metres.
 * Conversion between units is done by JScience ({@link #doubleValue(Unit)}, {@link #to(Unit)}).
 */
public class VolumeMeasure extends DoubleMeasure<Volume> {

    private static final long serialVersionUID = 1L;

    /** The standard unit: cubic metres. */
    public static final Unit<Volume> STANDARD_UNIT = SI.CUBIC_METRE;

    /**
     * @param value the value in cubic metres
     */
    public VolumeMeasure(double value) {
        super(value, STANDARD_UNIT);
    }

    /**
     * @param value the value in the given unit
     * @param unit  the unit of the value
     */
    public VolumeMeasure(double value, Unit<Volume> unit) {
        super(value, unit);
    }

    /**
     * @param amount an amount of this quantity, converted to cubic metres
     */
    public VolumeMeasure(Amount<Volume> amount) {
        super(amount, STANDARD_UNIT);
    }
}
