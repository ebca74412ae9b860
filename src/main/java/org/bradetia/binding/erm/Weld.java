package org.bradetia.binding.erm;

import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.wrapper.erm.toolbox.WeldToolBox;

/**
 * A weld: its geometry, size, passes, angles and suspensions.
 */
public interface Weld extends InformationObject {

    CurveGeometry getWeldGeometry();

    void setWeldGeometry(CurveGeometry weldGeometry);

    LengthMeasure getWeldSize();

    Integer getNumberOfWeldPasses();

    LengthMeasure getEstimatedLength();

    LengthMeasure getStartSuspension();

    LengthMeasure getEndSuspension();

    AngleMeasure getConnectionAngle();

    AngleMeasure getInclinationAngle();

    AngleMeasure getRotationAngle();

    /**
     * @return the length of the weld geometry's contour, or null without a valid geometry
     */
    default LengthMeasure getLength() {
        return ToolBox.getInstance(WeldToolBox.class).getLength(this, null);
    }
}
