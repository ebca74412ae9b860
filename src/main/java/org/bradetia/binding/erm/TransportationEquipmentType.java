package org.bradetia.binding.erm;

/**
 * The kinds of transportation equipment.
 */
public enum TransportationEquipmentType {
    GANTRY_CRANE
}
