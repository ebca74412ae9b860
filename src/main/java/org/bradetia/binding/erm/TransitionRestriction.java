package org.bradetia.binding.erm;

/**
 * A restriction on the transitions into or out of an activity template.
 */
public interface TransitionRestriction extends InformationObject {
}
