/*
 * Density can be read and set, while designation and grade can only be set here.
 */
package org.bradetia.binding.erm;

/**
 * A material.
 */
public interface Material extends ErmObject {
    DensityMeasure getDensity();

    void setDensity(DensityMeasure density);

    void setDesignation(String designation);

    void setGrade(String grade);
}
