package org.bradetia.binding.erm;

/**
 * Describes a joining activity.
 */
public interface JoiningActivityDescription extends ActivityDescription {
}
