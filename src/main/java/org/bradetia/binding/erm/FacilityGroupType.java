package org.bradetia.binding.erm;

/**
 * Kinds of facility groups.
 */
public enum FacilityGroupType {
    WORK_CENTER;
}
