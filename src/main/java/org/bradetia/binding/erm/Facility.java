package org.bradetia.binding.erm;

import java.util.Collection;
import java.util.Set;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.wrapper.erm.toolbox.FacilityToolBox;

/**
 * A facility of a production location.
 */
public interface Facility extends StatefulErmObject {
    BoundingBox getDimensions();

    void setDimensions(BoundingBox dimensions);

    Location getLocatedAt();

    void setLocatedAt(Location locatedAt);

    /** @return the location the facility is located at, else the location among its parents */
    default Location getLocation() {
        return toolBox(this).getLocation(this, null);
    }

    Set<TransportationNetwork> getInternalNetworks();

    void setInternalNetworks(Collection<? extends TransportationNetwork> internalNetworks);

    ProcessTemplate getProcessStateModel();

    void setProcessStateModel(ProcessTemplate processStateModel);

    Set<ResourceRequirement> getResourceRequirements();

    void setResourceRequirements(Set<ResourceRequirement> resourceRequirements);

    /** @return the capabilities the facility offers */
    default Set<ResourceCapabilityType> getSupportedCapabilityTypes() {
        return toolBox(this).getSupportedCapabilityTypes(this, null);
    }

    /** @return the toolbox of the facility's type, the facility toolbox if that is none */
    private static FacilityToolBox toolBox(Facility facility) {
        final ToolBox toolBox = ToolBox.getInstanceFor(facility.getAPIClass());
        return toolBox instanceof FacilityToolBox ? (FacilityToolBox) toolBox : ToolBox.getInstance(FacilityToolBox.class);
    }

    void setCapacity(MaximumObject capacity);

    void setDepreciationRate(CostRateMeasure depreciationRate);

    void setOperationCostRate(CostRateMeasure operationCostRate);

    void setMeanTimeBetweenFailures(TimeMeasure meanTimeBetweenFailures);

    void setMeanTimeToRepair(TimeMeasure meanTimeToRepair);
}
