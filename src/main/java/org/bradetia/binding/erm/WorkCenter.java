package org.bradetia.binding.erm;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.wrapper.erm.toolbox.WorkCenterToolBox;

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

    /**
     * @return the location of the work center: its production location parent, the location it is
     *         located at, or the location of its facilities
     */
    @Override
    default Location getLocation() {
        return ToolBox.getInstance(WorkCenterToolBox.class).getLocation(this, null);
    }

    /**
     * @return the capabilities supported by the facilities of the work center
     */
    @Override
    default Set<ResourceCapabilityType> getSupportedCapabilityTypes() {
        return ToolBox.getInstance(WorkCenterToolBox.class).getSupportedCapabilityTypes(this, null);
    }
}
