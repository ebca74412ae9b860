package org.bradetia.binding.erm;

/**
 * A group of work centers.
 */
public interface WorkCenterGroup extends FacilityGroup {
}
