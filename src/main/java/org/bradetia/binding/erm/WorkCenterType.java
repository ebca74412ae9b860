package org.bradetia.binding.erm;

/**
 * The kinds of work centers.
 */
public enum WorkCenterType {
    LINE,
    STATION
}
