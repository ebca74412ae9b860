/*
 * Holds latitude and longitude as AngleMeasure values, each with a getter and a setter.
 */
package org.bradetia.binding.erm;

/**
 * A geographic position (latitude, longitude).
 */
public interface LatLongPosition extends InformationObject {
    AngleMeasure getLatitude();

    void setLatitude(AngleMeasure latitude);

    AngleMeasure getLongitude();

    void setLongitude(AngleMeasure longitude);
}
