package org.bradetia.binding.erm;

import java.util.Set;

/**
 * A painting robot: its painting capacity and application methods.
 */
public interface PaintingRobot extends Robot {

    EquipmentPackagingType getPackaging();

    AreaRateMeasure getPaintingCapacity();

    Set<PaintApplicationType> getApplicationMethods();
}
