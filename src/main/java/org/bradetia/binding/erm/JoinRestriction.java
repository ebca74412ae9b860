package org.bradetia.binding.erm;

/**
 * A restriction that joins transitions.
 */
public interface JoinRestriction extends TransitionRestriction {
}
