package org.bradetia.binding.erm;

/**
 * The description of cutting a profile.
 */
public interface ProfileCuttingDescription extends PartCuttingActivityDescription {
}
