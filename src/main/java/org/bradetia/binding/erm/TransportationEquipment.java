package org.bradetia.binding.erm;

import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.wrapper.erm.toolbox.FacilityToolBox;

/**
 * Equipment that transports loads (crane, transporter, conveyor, pump...).
 */
public interface TransportationEquipment extends Equipment {

    void setTypeX(TransportationEquipmentType typeX);

    void setRoaming(Boolean roaming);

    void setRange(LengthMeasure range);

    void setStationary(Boolean stationary);

    void setSelfDriving(Boolean selfDriving);

    void setSelfLoading(Boolean selfLoading);

    void setLoadingRange(LengthMeasure loadingRange);

    void setAverageIdleSpeed(SpeedMeasure averageIdleSpeed);

    void setAverageSpeed(SpeedMeasure averageSpeed);

    /**
     * @return the breadth of the equipment (y extent of its dimensions), or null
     */
    default LengthMeasure getBreadth() {
        return ToolBox.getInstance(FacilityToolBox.class).getBreadth(this, null);
    }

    LengthMeasure getLoadingRange();
}
