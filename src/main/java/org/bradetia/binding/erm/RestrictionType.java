package org.bradetia.binding.erm;

/**
 * The logical kinds of transition restrictions.
 */
public enum RestrictionType {
    AND
}
