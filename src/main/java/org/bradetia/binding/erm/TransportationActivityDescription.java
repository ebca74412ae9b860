package org.bradetia.binding.erm;

/**
 * The description of a transportation activity.
 */
public interface TransportationActivityDescription extends ActivityDescription {
}
