/*
 * Gathers length, breadth, height, mass, specific load and count limits, plus grid sizes and
 * paddings in X and Y. Weight is never stored but derived on request.
 */
package org.bradetia.binding.erm;

import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.wrapper.erm.toolbox.MaximumObjectToolBox;

/**
 * The maximum dimensions, mass and count of objects a facility can hold.
 */
public interface MaximumObject extends InformationObject {
    LengthMeasure getLength();

    void setLength(LengthMeasure length);

    LengthMeasure getBreadth();

    void setBreadth(LengthMeasure breadth);

    LengthMeasure getHeight();

    void setHeight(LengthMeasure height);

    MassMeasure getMass();

    void setMass(MassMeasure mass);

    PressureMeasure getSpecificLoad();

    void setSpecificLoad(PressureMeasure specificLoad);

    Integer getCount();

    void setCount(Integer count);

    /**
     * Grid sizes and paddings are read-only in this interface.
     */
    LengthMeasure getGridSizeX();

    LengthMeasure getGridSizeY();

    LengthMeasure getPaddingX();

    LengthMeasure getPaddingY();

    /** @return the weight of the maximum mass */
    default WeightMeasure getWeight() {
        // Unlike Facility, always looks up the toolbox by the MaximumObjectToolBox class rather
        // than by the object's own API class.
        return ToolBox.getInstance(MaximumObjectToolBox.class).getWeight(this, null);
    }
}
