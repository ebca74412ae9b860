package org.bradetia.binding.erm;

/**
 * A geographic position (latitude, longitude).
 */
public interface LatLongPosition extends InformationObject {
    AngleMeasure getLatitude();

    AngleMeasure getLongitude();
}
