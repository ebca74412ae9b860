package org.bradetia.binding.erm;

import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.wrapper.erm.toolbox.MeasurementPointToolBox;

/**
 * A measurement point.
 */
public interface MeasurementPoint extends ErmObject {
    SteelPart getPart();

    /** @return the allowable maximum diminution of the thickness: the corrosion allowance of the part */
    default LengthMeasure getAllowableMaxDim() {
        return ToolBox.getInstance(MeasurementPointToolBox.class).getAllowableMaxDim(this, null);
    }

    Point getCoordinate();

    LengthMeasure getThicknessValue();
}
