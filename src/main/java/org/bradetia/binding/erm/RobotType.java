package org.bradetia.binding.erm;

/**
 * The kinds of robots.
 */
public enum RobotType {
    AUTOMATIC_ROBOT
}
