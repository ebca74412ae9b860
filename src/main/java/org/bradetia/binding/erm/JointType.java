package org.bradetia.binding.erm;

/**
 * Kinds of joints.
 */
public enum JointType {
    WELDED;
}
