/*
 * Declares a workplace facility's accessors: a primary capability type, additional capability
 * types, a read-only temporary flag, and the buffers feeding it.
 */
package org.bradetia.binding.erm;

import java.util.Collection;
import java.util.Set;

/**
 * A workplace: a facility with a primary capability and additional ones.
 */
public interface Workplace extends Facility {

    ResourceCapabilityType getTypeX();

    void setTypeX(ResourceCapabilityType typeX);

    Set<ResourceCapabilityType> getAdditionalCapabilities();

    /**
     * Takes a collection of any capability subtype, while the getter returns them as a Set.
     */
    void setAdditionalCapabilities(Collection<? extends ResourceCapabilityType> additionalCapabilities);

    Boolean getIsTemporary();

    Set<Buffer> getIncomingBuffers();

    void setIncomingBuffers(Set<? extends Buffer> incomingBuffers);
}
