package org.bradetia.binding.erm;

import java.util.List;

/**
 * A production type definition (part type, stock type, assembly level): the facilities preferred
 * for it.
 */
public interface ProductionTypeDefinition extends ErmObject {

    List<Facility> getPreferredFacilities();

    void setPreferredFacilities(List<? extends Facility> preferredFacilities);
}
