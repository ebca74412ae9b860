package org.bradetia.math.dist.util;

import java.util.Objects;

import org.apache.commons.math3.distribution.RealDistribution;
import org.bradetia.math.dist.DistributionParameters.DistributionType;

/**
 * A value that follows a statistical distribution. Its formula is the type name with the
 * parameters, e.g. {@code uniform(1.0, 2.0)}.
 */
public abstract class DistributionDescriptor extends Descriptor {

    /** The kind of distribution. */
    public abstract DistributionType getType();

    /** The lowest value the distribution takes, or null when not set. */
    public abstract Double getMin();

    /** The highest value the distribution takes, or null when not set. */
    public abstract Double getMax();

    /** The parameters in formula order. */
    protected abstract Double[] getParameters();

    /** The distribution itself (commons-math3). */
    protected abstract RealDistribution toDistribution();

    /** The mean value of the distribution. */
    public double getMean() {
        return toDistribution().getNumericalMean();
    }

    @Override
    public String convertToFormula() {
        StringBuilder sb = new StringBuilder(getType().name()).append('(');
        Double[] params = getParameters();
        for (int i = 0; i < params.length; i++) {
            if (params[i] == null) {
                throw new IllegalStateException("parameter " + (i + 1) + " of the " + getType() + " distribution is not set");
            }
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(format(params[i]));
        }
        return sb.append(')').toString();
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass()
                && java.util.Arrays.equals(getParameters(), ((DistributionDescriptor) o).getParameters());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getType(), java.util.Arrays.hashCode(getParameters()));
    }
}
