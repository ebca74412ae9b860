/*
 * Adds to the parts parameter a designation expression text and a profile type, the profile
 * counterpart of the plate attributes. Each setter stores its value as given, without checks.
 */
package org.bradetia.component.formula;

import org.bradetia.binding.erm.ProfileType;

/**
 * Stochastical parameter of the profiles created by an assembly template.
 */
public class StochasticalProfileParameter extends StochasticalPartsParameter {

    private String designation;
    /**
     * This is a type object, not an expression text like the designation.
     */
    private ProfileType profileType;

    public StochasticalProfileParameter(String name) {
        super(name);
    }

    public String getDesignation() {
        return designation;
    }

    public void setDesignation(String designation) {
        this.designation = designation;
    }

    public ProfileType getProfileType() {
        return profileType;
    }

    public void setProfileType(ProfileType profileType) {
        this.profileType = profileType;
    }
}
