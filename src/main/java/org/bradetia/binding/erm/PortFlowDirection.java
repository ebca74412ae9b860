package org.bradetia.binding.erm;

/**
 * The flow directions of a piping port.
 */
public enum PortFlowDirection {
    IN_AND_OUT_DIRECTION,
    IN_DIRECTION,
    NONE,
    OUT_DIRECTION
}
