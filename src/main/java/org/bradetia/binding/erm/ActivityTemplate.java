package org.bradetia.binding.erm;

import java.util.List;
import java.util.Set;

/**
 * Template of an activity: its descriptions, parameters, facility requirements and resource limits.
 */
public interface ActivityTemplate extends ErmObject {
    Set<ActivityDescription> getActivityDescriptions();

    ParameterSet getInputs();

    ParameterSet getOutputs();

    ParameterSet getParameters();

    void setParameters(ParameterSet parameters);

    Set<Participant> getParticipants();

    List<ResourceRequirement> getResourceLimits();

    void setResourceLimits(List<ResourceRequirement> resourceLimits);

    void setFacility(Facility facility);

    /** @param facilityActivity the activity (state) of the facility this activity runs in */
    void setFacilityActivity(ActivityTemplate facilityActivity);

    void setFacilityRequirements(Set<FacilityRequirement> facilityRequirements);
}
