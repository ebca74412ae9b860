/*
 * Lists the profile kinds that Profile.getTypeX returns and setTypeX accepts.
 */
package org.bradetia.binding.erm;

/**
 * The kinds of profiles.
 */
public enum ProfileType {
    BENT_FLANGE,
    BENT_STIFFENER,
    CHAMFER_PROFILE,
    FLANGE,
    KNUCKLED_FLANGE,
    KNUCKLED_STIFFENER,
    PILLAR,
    SHELL_PROFILE,
    STIFFENER
}
