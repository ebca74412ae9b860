package org.bradetia.math.dist.util;

import java.util.function.DoubleUnaryOperator;

import org.apache.commons.math3.distribution.RealDistribution;
import org.apache.commons.math3.distribution.TriangularDistribution;
import org.bradetia.math.dist.DistributionParameters.DistributionType;

/**
 * A triangular distribution with lower limit a, peak ("mean" here, the most likely value) and
 * upper limit b: {@code triangular(a, mean, b)}.
 */
public class TriangularDistributionDescriptor extends DistributionDescriptor {

    private Double a;
    private Double mean;
    private Double b;

    @Override
    public DistributionType getType() {
        return DistributionType.triangular;
    }

    public void setA(Double a) {
        this.a = a;
    }

    /** Sets the peak (most likely value) of the triangle. */
    public void setMean(Double mean) {
        this.mean = mean;
    }

    public void setB(Double b) {
        this.b = b;
    }

    @Override
    public Double getMin() {
        return a;
    }

    @Override
    public Double getMax() {
        return b;
    }

    @Override
    protected Double[] getParameters() {
        return new Double[] { a, mean, b };
    }

    @Override
    protected RealDistribution toDistribution() {
        return new TriangularDistribution(a, mean, b);
    }

    @Override
    public Descriptor convert(DoubleUnaryOperator operator) {
        TriangularDistributionDescriptor d = new TriangularDistributionDescriptor();
        d.setA(a == null ? null : operator.applyAsDouble(a));
        d.setMean(mean == null ? null : operator.applyAsDouble(mean));
        d.setB(b == null ? null : operator.applyAsDouble(b));
        return d;
    }
}
