/*
 * Describes a cut by its length, the material's thickness and the material type.
 */
package org.bradetia.binding.erm;

/**
 * Describes a cutting activity.
 */
public interface CuttingActivityDescription extends ActivityDescription {
    LengthMeasure getCuttingLength();

    LengthMeasure getMaterialThickness();

    Material getMaterialType();
}
