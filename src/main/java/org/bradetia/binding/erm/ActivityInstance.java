package org.bradetia.binding.erm;

/**
 * An executed instance of a planned activity.
 */
public interface ActivityInstance extends ErmObject {
    /** @return the planned activity this is an instance of */
    Activity getPlan();

    void setPlan(Activity plan);

    void setPlannedStartDate(String plannedStartDate);

    void setPlannedEndDate(String plannedEndDate);
}
