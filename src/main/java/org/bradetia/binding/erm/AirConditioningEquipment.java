package org.bradetia.binding.erm;

import java.util.Set;

/**
 * Equipment that conditions the air of a space.
 */
public interface AirConditioningEquipment extends Equipment {
    FlowVolumeMeasure getAirFlow();

    Set<AirConditioningModeType> getOperationModes();

    /** @return the volume of space the equipment can condition */
    VolumeMeasure getSpaceCapacity();

    TemperatureMeasure getTemperatureRange();
}
