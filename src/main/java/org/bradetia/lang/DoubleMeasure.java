package org.bradetia.lang;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Objects;

import javax.measure.Measure;
import javax.measure.converter.UnitConverter;
import javax.measure.quantity.Quantity;
import javax.measure.unit.Unit;

import org.bradetia.math.dist.util.ConstantDescriptor;
import org.bradetia.math.dist.util.Descriptor;
import org.bradetia.math.dist.util.DistributionDescriptor;
import org.bradetia.math.dist.util.StateDependentValueDescriptor;
import org.jscience.physics.amount.Amount;

/**
 * A measure whose value is a double in a unit, the common base of the measure types of the model
 * (LengthMeasure, TimeMeasure, ...). The value is either a constant or a formula (a
 * distribution such as {@code uniform(1.0, 2.0)} or a state dependent value, see
 * {@link Descriptor}); for a distribution the value is its mean.
 * <p>
 * A subclass declares {@code public static final Unit<Q> STANDARD_UNIT} and the public
 * constructors {@code (double)} (value in the standard unit), {@code (String)} (formula) and,
 * where needed, {@code (double, Unit)}.
 *
 * @param <Q> the quantity
 */
public class DoubleMeasure<Q extends Quantity> extends Measure<Double, Q> implements Cloneable {

    private static final long serialVersionUID = 1L;

    private double value;
    private Descriptor descriptor;
    private Unit<Q> unit;

    /** A constant value in the unit. */
    public DoubleMeasure(double value, Unit<Q> unit) {
        this.value = value;
        this.unit = Objects.requireNonNull(unit, "unit");
        this.descriptor = null;
    }

    /**
     * A value given as formula text in the unit: a number, a distribution such as
     * {@code uniform(1.0, 2.0)} or a state dependent value (see {@link Descriptor}).
     *
     * @throws IllegalArgumentException when the text is no valid formula
     */
    public DoubleMeasure(String formula, Unit<Q> unit) {
        this.unit = Objects.requireNonNull(unit, "unit");
        Descriptor d = Descriptor.parse(formula);
        if (d instanceof ConstantDescriptor) {
            this.value = ((ConstantDescriptor) d).getValue();
            this.descriptor = null;
        } else {
            this.descriptor = d;
            this.value = meanOf(d);
        }
    }

    /** The amount (its estimated value) expressed in the unit. */
    public DoubleMeasure(Amount<Q> amount, Unit<Q> unit) {
        this(amount.doubleValue(unit), unit);
    }

    private static double meanOf(Descriptor d) {
        if (d instanceof ConstantDescriptor) {
            return ((ConstantDescriptor) d).getValue();
        }
        if (d instanceof DistributionDescriptor) {
            return ((DistributionDescriptor) d).getMean();
        }
        return Double.NaN;
    }

    /**
     * The value in the unit: the constant, or the mean of the distribution (NaN for a state
     * dependent value, which has no single value).
     */
    @Override
    public Double getValue() {
        return value;
    }

    /** The value in the standard unit of the measure class (its STANDARD_UNIT), else in the unit of this measure. */
    @SuppressWarnings("unchecked")
    public double doubleValue() {
        return doubleValue((Unit<Q>) SystemOfUnitsTable.getStandardUnit(getClass()));
    }

    @Override
    public Unit<Q> getUnit() {
        return unit;
    }

    @Override
    public double doubleValue(Unit<Q> targetUnit) {
        if (targetUnit == null || targetUnit.equals(unit)) {
            return value;
        }
        return unit.getConverterTo(targetUnit).convert(value);
    }

    /** This measure expressed in another unit (same class, same kind of value). */
    @SuppressWarnings("unchecked")
    @Override
    public DoubleMeasure<Q> to(Unit<Q> targetUnit) {
        if (targetUnit == null || targetUnit.equals(unit)) {
            return this;
        }
        UnitConverter converter = unit.getConverterTo(targetUnit);
        try {
            DoubleMeasure<Q> copy = (DoubleMeasure<Q>) clone();
            copy.unit = targetUnit;
            copy.value = converter.convert(value);
            copy.descriptor = descriptor == null ? null : descriptor.convert(converter::convert);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The value as JScience amount in the unit of this measure. */
    public Amount<Q> amount() {
        return Amount.valueOf(value, unit);
    }

    /** Whether the value is a constant, a distribution or state dependent. */
    public FormulaType getFormulaType() {
        if (descriptor == null) {
            return FormulaType.CONSTANT;
        }
        if (descriptor instanceof StateDependentValueDescriptor) {
            return FormulaType.STATE_DEPENDENT;
        }
        return FormulaType.STOCHASTIC_DISTRIBUTION;
    }

    /** The description of the value: a ConstantDescriptor, DistributionDescriptor or StateDependentValueDescriptor. */
    public Descriptor getValueDescriptor() {
        return descriptor == null ? new ConstantDescriptor(value) : descriptor;
    }

    /**
     * The range the value can take: [min, max] of a distribution, [value, value] for a constant,
     * null for a state dependent value.
     */
    public NumberRange<Double> getRange() {
        if (descriptor == null) {
            return new NumberRange<>(value, value);
        }
        if (descriptor instanceof DistributionDescriptor) {
            DistributionDescriptor dd = (DistributionDescriptor) descriptor;
            return new NumberRange<>(dd.getMin(), dd.getMax());
        }
        return null;
    }

    /**
     * The amount as measure of the model type that fits its unit (see
     * {@link SystemOfUnitsTable#lookUpType(Unit)}), in that type's standard unit; a plain
     * DoubleMeasure in the amount's unit when no model type fits.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static <D extends DoubleMeasure> D toDoubleMeasure(Amount amount) {
        if (amount == null) {
            return null;
        }
        Unit amountUnit = amount.getUnit();
        Class<?> type = SystemOfUnitsTable.lookUpType(amountUnit);
        Unit standard = type == null ? null : SystemOfUnitsTable.getStandardUnit(type);
        if (standard != null && DoubleMeasure.class.isAssignableFrom(type)) {
            return (D) newMeasure((Class<? extends DoubleMeasure>) type, amount.doubleValue(standard), standard);
        }
        return (D) new DoubleMeasure(amount.getEstimatedValue(), amountUnit);
    }

    /**
     * The constant as measure of the model type that fits the unit, with the constant given in
     * that unit.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static <D extends DoubleMeasure> D toDoubleMeasure(ConstantDescriptor constant, Unit unit) {
        if (constant == null) {
            return null;
        }
        return toDoubleMeasure(Amount.valueOf(constant.getValue(), unit));
    }

    @SuppressWarnings("rawtypes")
    private static DoubleMeasure newMeasure(Class<? extends DoubleMeasure> type, double value, Unit unit) {
        try {
            try {
                Constructor<? extends DoubleMeasure> c = type.getConstructor(double.class, Unit.class);
                return c.newInstance(value, unit);
            } catch (NoSuchMethodException e) {
                // value is in the standard unit of the type
                Constructor<? extends DoubleMeasure> c = type.getConstructor(double.class);
                return c.newInstance(value);
            }
        } catch (NoSuchMethodException | InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException("cannot create " + type.getName(), e);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("cannot create " + type.getName(), e.getCause());
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        DoubleMeasure<?> m = (DoubleMeasure<?>) o;
        return Double.compare(value, m.value) == 0 && unit.equals(m.unit) && Objects.equals(descriptor, m.descriptor);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass(), value, unit, descriptor);
    }

    /** "value unit", or "formula unit" for a distribution or state dependent value. */
    @Override
    public String toString() {
        String u = unit.equals(Unit.ONE) ? "" : " " + unit;
        return (descriptor == null ? Double.toString(value) : descriptor.convertToFormula()) + u;
    }
}
