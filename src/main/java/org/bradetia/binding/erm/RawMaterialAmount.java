package org.bradetia.binding.erm;

/**
 * An amount of raw material: count, mass and volume.
 */
public interface RawMaterialAmount extends InformationObject {

    Integer getCount();

    MassMeasure getMass();

    VolumeMeasure getVolume();
}
