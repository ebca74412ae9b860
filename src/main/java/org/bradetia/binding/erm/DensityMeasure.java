package org.bradetia.binding.erm;

import javax.measure.quantity.Quantity;
import javax.measure.quantity.VolumetricDensity;
import javax.measure.unit.Unit;
import org.bradetia.lang.DoubleMeasure;

/**
 * A mass density (standard unit: kilogram per cubic metre).
 * <p>
 * The quantity is always {@link VolumetricDensity}. The class has a type parameter only because
 * its static {@link #valueOf(double, Unit)} hides {@code javax.measure.Measure.valueOf(double, Unit)}:
 * a hiding method must return a type that a raw {@code DensityMeasure} converts to.
 *
 * @param <Q> the quantity, {@link VolumetricDensity}
 */
public class DensityMeasure<Q extends VolumetricDensity> extends DoubleMeasure<Q> {

    private static final long serialVersionUID = 1L;

    /** The unit in which a plain double value of this measure is given. */
    public static final Unit<VolumetricDensity> STANDARD_UNIT = VolumetricDensity.UNIT;

    /** @param value the value in {@link #STANDARD_UNIT} */
    @SuppressWarnings("unchecked")
    public DensityMeasure(double value) {
        super(value, (Unit<Q>) STANDARD_UNIT);
    }

    /** @param formula a constant, a distribution or a state dependent value in {@link #STANDARD_UNIT} */
    @SuppressWarnings("unchecked")
    public DensityMeasure(String formula) {
        super(formula, (Unit<Q>) STANDARD_UNIT);
    }

    public DensityMeasure(double value, Unit<Q> unit) {
        super(value, unit);
    }

    /**
     * @param unit any unit of a density (e.g. {@code SI.MEGA(SI.GRAM).divide(SI.CUBIC_METRE)})
     * @return the density of the value given in the unit
     * @throws ClassCastException when the unit is no unit of a density
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static <U extends Quantity> DensityMeasure valueOf(double value, Unit<U> unit) {
        return new DensityMeasure(value, unit.asType(VolumetricDensity.class));
    }
}
