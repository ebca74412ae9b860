package org.bradetia.binding.erm;

/**
 * The description of an activity that cuts parts.
 */
public interface PartCuttingActivityDescription extends ActivityDescription {
}
