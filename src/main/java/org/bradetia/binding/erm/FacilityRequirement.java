package org.bradetia.binding.erm;

/**
 * The requirement of a facility by an activity.
 */
public interface FacilityRequirement extends Participant {
    void setFacility(Facility facility);

    void setMin(Integer min);

    void setMax(Integer max);

    void setTypical(Integer typical);
}
