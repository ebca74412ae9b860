package org.bradetia.binding.erm;

import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.wrapper.erm.toolbox.FacilityToolBox;

/**
 * Equipment that transports loads (crane, transporter, conveyor, pump...).
 */
public interface TransportationEquipment extends Equipment {

    /**
     * @return the breadth of the equipment (y extent of its dimensions), or null
     */
    default LengthMeasure getBreadth() {
        return ToolBox.getInstance(FacilityToolBox.class).getBreadth(this, null);
    }

    LengthMeasure getLoadingRange();
}
