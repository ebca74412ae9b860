package org.bradetia.math.dist.util;

public class TriangularDistributionDescriptor {
}
