package org.bradetia.binding.erm;

import java.util.Collection;

/**
 * The availability of a resource within a pool: amounts per period unit and a shift plan.
 */
public interface ResourceAvailability extends InformationObject {

    Resource getResource();

    void setResource(Resource resource);

    ShiftDefinition getShiftPlan();

    void setAvailabilities(Collection<? extends Double> availabilities);

    void setPeriodUnit(Period periodUnit);
}
