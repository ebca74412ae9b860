package org.bradetia.binding.erm;

import java.util.List;

/**
 * The description of a painting activity: the applied area and the paint layers.
 */
public interface PaintingActivityDescription extends ActivityDescription {

    AreaMeasure getApplicationArea();

    List<PaintLayerSpecification> getLayers();
}
