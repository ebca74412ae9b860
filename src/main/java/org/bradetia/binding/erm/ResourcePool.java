package org.bradetia.binding.erm;

import java.util.Collection;
import java.util.Set;

/**
 * A pool of resources with their availabilities and a shift plan.
 */
public interface ResourcePool extends ErmObject {

    Set<ResourceAvailability> getResources();

    void setResources(Collection<? extends ResourceAvailability> resources);

    ShiftDefinition getShiftPlan();
}
