package org.bradetia.binding.erm;

/**
 * A transporter vehicle: empty mass, hoisting speed and lifting heights.
 */
public interface Transporter extends TransportationEquipment {

    void setEmptyMass(MassMeasure emptyMass);

    void setAverageHoistingSpeed(SpeedMeasure averageHoistingSpeed);

    void setMaximumLiftingHeight(LengthMeasure maximumLiftingHeight);

    void setMinHeight(LengthMeasure minHeight);
}
