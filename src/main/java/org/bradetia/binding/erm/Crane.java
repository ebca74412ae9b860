/*
 * Transportation equipment with a readable second loading range; hoisting speed and lifting height
 * are only set here.
 */
package org.bradetia.binding.erm;

/**
 * A crane.
 */
public interface Crane extends TransportationEquipment {
    LengthMeasure getLoadingRange2();

    void setLoadingRange2(LengthMeasure loadingRange2);

    void setAverageHoistingSpeed(SpeedMeasure averageHoistingSpeed);

    void setMaximumLiftingHeight(LengthMeasure maximumLiftingHeight);
}
