package org.bradetia.binding.erm;

import javax.measure.quantity.Velocity;
import javax.measure.unit.SI;
import javax.measure.unit.Unit;
import org.bradetia.lang.DoubleMeasure;

/**
 * A speed (cutting, welding, hoisting, travel speed).
 * <p>
 * A value (or a constant/distribution formula) with its unit; the standard unit is metres per second.
 * Conversion between units is done by JScience ({@link #doubleValue(Unit)}, {@link #to(Unit)}).
 */
public class SpeedMeasure extends DoubleMeasure<Velocity> {

    private static final long serialVersionUID = 1L;

    /** The standard unit: metres per second. */
    public static final Unit<Velocity> STANDARD_UNIT = SI.METERS_PER_SECOND;

    /**
     * @param value the value in metres per second
     */
    public SpeedMeasure(double value) {
        super(value, STANDARD_UNIT);
    }

    /**
     * @param formula a constant or a distribution formula (e.g. {@code uniform(1.0, 2.0)}), values in
     *                metres per second
     */
    public SpeedMeasure(String formula) {
        super(formula, STANDARD_UNIT);
    }
}
