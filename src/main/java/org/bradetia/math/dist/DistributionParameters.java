package org.bradetia.math.dist;

/**
 * Names of the statistical distributions that a value can follow. The names are also the
 * function names of the distribution formulas (for example {@code uniform(1.0, 2.0)}).
 */
public class DistributionParameters {

    private DistributionParameters() {
    }

    /** The kinds of distribution, named as in the formulas and analysis results. */
    public enum DistributionType {
        normal,
        beta,
        binomial,
        logNormal,
        truncatedNormal,
        f,
        gamma,
        poisson,
        t,
        chiSquared,
        exponential,
        uniform,
        triangular,
        histogram
    }
}
