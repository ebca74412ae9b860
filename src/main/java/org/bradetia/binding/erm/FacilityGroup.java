package org.bradetia.binding.erm;

/**
 * A group of facilities.
 */
public interface FacilityGroup extends Facility {
}
