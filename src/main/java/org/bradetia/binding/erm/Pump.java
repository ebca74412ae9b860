package org.bradetia.binding.erm;

/**
 * A pump (transports fluids).
 */
public interface Pump extends TransportationEquipment {
}
