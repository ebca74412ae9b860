package org.bradetia.binding.erm;

import java.util.Set;

/**
 * A welding robot: its kind, welding technology, positions and speed.
 */
public interface WeldingRobot extends Robot {

    RobotType getKind();

    WeldingEquipmentType getWeldingTechnology();

    Set<WeldingPosition> getPositions();

    SpeedMeasure getAvgWeldingSpeed();
}
