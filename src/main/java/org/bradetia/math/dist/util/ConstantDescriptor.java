/*
 * Wraps one fixed number. Its formula is the number text from format, which Descriptor.parse reads
 * back as a constant, and convert maps that single number.
 */
package org.bradetia.math.dist.util;

import java.util.function.DoubleUnaryOperator;

/**
 * A constant value; its formula is the plain number.
 */
public class ConstantDescriptor extends Descriptor {

    private final double value;

    public ConstantDescriptor(double value) {
        this.value = value;
    }

    public double getValue() {
        return value;
    }

    @Override
    public String convertToFormula() {
        return format(value);
    }

    @Override
    public Descriptor convert(DoubleUnaryOperator operator) {
        return new ConstantDescriptor(operator.applyAsDouble(value));
    }

    @Override
    public boolean equals(Object o) {
        // Double.compare treats NaN as equal to NaN and 0.0 as unequal to -0.0, which matches
        // Double.hashCode.
        return o instanceof ConstantDescriptor && Double.compare(value, ((ConstantDescriptor) o).value) == 0;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(value);
    }
}
