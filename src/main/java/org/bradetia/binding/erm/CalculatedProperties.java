package org.bradetia.binding.erm;

import java.util.Set;

/**
 * Properties calculated for an object (weight, area, centre of gravity ...).
 */
public interface CalculatedProperties extends ErmObject {
    Set<InformationObject> getInvestigatedObjects();

    void setInvestigatedObjects(Set<InformationObject> investigatedObjects);
}
