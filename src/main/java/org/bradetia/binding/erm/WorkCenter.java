package org.bradetia.binding.erm;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * A work center: a group of facilities with a type, operation mode, capacity, internal buffers and
 * a process description.
 */
public interface WorkCenter extends FacilityGroup {

    void setWorkCenterType(WorkCenterType workCenterType);

    void setOperationMode(WorkCenterOperationMode operationMode);

    void setCapacity(MaximumObject capacity);

    List<Facility> getFacilities();

    void setFacilities(Collection<? extends Facility> facilities);

    void setInternalBuffers(Collection<? extends Buffer> internalBuffers);

    Set<TransportationNetwork> getInternalNetworks();

    Location getLocatedAt();

    ProcessTemplate getProcessDescription();

    /** Sets the process description (a process template, or a process). */
    void setProcessDescription(ActivityTemplate processDescription);
}
