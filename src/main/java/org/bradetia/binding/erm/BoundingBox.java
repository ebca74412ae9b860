package org.bradetia.binding.erm;

import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.wrapper.erm.toolbox.BoundingBoxToolBox;

/**
 * An axis parallel box; its value holds the minimum corner (x, y, z) followed by the maximum corner.
 */
public interface BoundingBox extends InformationObject {
    /** @return minimum x, y, z followed by maximum x, y, z */
    Double[] getValue();

    void setValue(Double[] value);

    /** @return the extent along x, null without value */
    default LengthMeasure getExtentX() {
        return ToolBox.getInstance(BoundingBoxToolBox.class).getExtentX(this, null);
    }

    /** @return the extent along y, null without value */
    default LengthMeasure getExtentY() {
        return ToolBox.getInstance(BoundingBoxToolBox.class).getExtentY(this, null);
    }

    /** @return the extent along z, null without value */
    default LengthMeasure getExtentZ() {
        return ToolBox.getInstance(BoundingBoxToolBox.class).getExtentZ(this, null);
    }
}
