package org.bradetia.binding.erm;

import java.util.Set;

/**
 * Equipment used in production (cutting, bending, welding, painting...), fed by incoming buffers.
 */
public interface ProductionEquipment extends Equipment {

    Set<Buffer> getIncomingBuffers();

    void setIncomingBuffers(Set<? extends Buffer> incomingBuffers);
}
