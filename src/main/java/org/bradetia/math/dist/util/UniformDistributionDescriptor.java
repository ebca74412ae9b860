/*
 * Holds the two bounds of a uniform distribution. The inherited formula writes them as
 * uniform(min, max), Descriptor.parse fills them through the setters, and convert maps both bounds
 * into a new descriptor.
 */
package org.bradetia.math.dist.util;

import java.util.function.DoubleUnaryOperator;

import org.apache.commons.math3.distribution.RealDistribution;
import org.apache.commons.math3.distribution.UniformRealDistribution;
import org.bradetia.math.dist.DistributionParameters.DistributionType;

/**
 * A uniform distribution between min and max: {@code uniform(min, max)}.
 */
public class UniformDistributionDescriptor extends DistributionDescriptor {

    private Double min;
    private Double max;

    @Override
    public DistributionType getType() {
        return DistributionType.uniform;
    }

    @Override
    public Double getMin() {
        return min;
    }

    public void setMin(Double min) {
        this.min = min;
    }

    @Override
    public Double getMax() {
        return max;
    }

    public void setMax(Double max) {
        this.max = max;
    }

    @Override
    protected Double[] getParameters() {
        return new Double[] { min, max };
    }

    @Override
    protected RealDistribution toDistribution() {
        // Both bounds must be set, because unboxing a null bound throws. Commons-math3 also
        // rejects a min that is not below max.
        return new UniformRealDistribution(min, max);
    }

    @Override
    public Descriptor convert(DoubleUnaryOperator operator) {
        UniformDistributionDescriptor d = new UniformDistributionDescriptor();
        // A null bound stays null, so convertToFormula can still report that parameter as not set.
        d.setMin(min == null ? null : operator.applyAsDouble(min));
        d.setMax(max == null ? null : operator.applyAsDouble(max));
        return d;
    }
}
