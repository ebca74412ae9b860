package org.bradetia.binding.erm;

/**
 * A shrinkage allowance applied to a steel part.
 */
public interface ShrinkageAllowance extends SteelFeature {
}
