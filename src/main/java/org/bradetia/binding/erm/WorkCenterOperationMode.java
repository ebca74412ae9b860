package org.bradetia.binding.erm;

/**
 * The operation modes of work centers.
 */
public enum WorkCenterOperationMode {
    MOVING,
    UNLIMITED
}
