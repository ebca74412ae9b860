package org.bradetia.binding.erm;

/**
 * A cutting robot.
 */
public interface CuttingRobot extends Robot {
    SpeedMeasure getAvgCuttingSpeed();
}
