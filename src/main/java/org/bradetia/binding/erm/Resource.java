package org.bradetia.binding.erm;

import java.util.Collection;
import java.util.List;

/**
 * A resource (worker, crew...) with the capabilities it provides.
 */
public interface Resource extends ErmObject {

    List<ResourceCapabilityType> getCapability();

    void setCapability(Collection<? extends ResourceCapabilityType> capability);
}
