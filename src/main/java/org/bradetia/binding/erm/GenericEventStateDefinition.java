package org.bradetia.binding.erm;

/**
 * Definition of a state of generic events.
 */
public interface GenericEventStateDefinition extends InformationObject {
    String getName();

    void setName(String name);
}
