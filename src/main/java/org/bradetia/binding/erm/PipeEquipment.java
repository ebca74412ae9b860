package org.bradetia.binding.erm;

/**
 * Pipe equipment (valve, fitting...) with its piping ports.
 */
public interface PipeEquipment extends ErmObject {
}
