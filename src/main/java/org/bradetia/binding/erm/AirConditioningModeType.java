package org.bradetia.binding.erm;

/**
 * Operation modes of air conditioning equipment.
 */
public enum AirConditioningModeType {
    AIR_CONDITIONING,
    COOLING,
    DRYING,
    FILTERING,
    HEATING,
    VENTILATION;
}
