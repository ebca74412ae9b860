package org.bradetia.binding.erm;

/**
 * The description of a supporting activity with its type of work.
 */
public interface SupportActivityDescription extends ActivityDescription {

    ResourceCapabilityType getTypeOfWork();
}
