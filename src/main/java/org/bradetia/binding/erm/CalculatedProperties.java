package org.bradetia.binding.erm;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Properties calculated for an object (weight, area, centre of gravity ...).
 */
public interface CalculatedProperties extends ErmObject {
    Set<InformationObject> getInvestigatedObjects();

    void setInvestigatedObjects(Set<InformationObject> investigatedObjects);

    /**
     * @return the evaluation results clustered with these properties (the results of this object's set
     *         whose POID name lies directly below this object's name)
     */
    default Set<EvaluationResult> getResults() {
        final String name = getPOID().getName();
        return getObjectSet().getExtent(EvaluationResult.class).stream()
                .filter(result -> name.equals(result.getPOID().getParentName()))
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }
}
