package org.bradetia.binding.erm;

import java.util.Set;

/**
 * A category of generic events with its state definitions.
 */
public interface GenericEventCategory extends ErmObject {
    Set<GenericEventStateDefinition> getStates();

    void setStates(Set<GenericEventStateDefinition> states);
}
