package org.bradetia.binding.erm;

import java.util.List;
import java.util.Set;

/**
 * A manufacturing template of a part: its features and manufacturing boundary.
 */
public interface PartManufacturingTemplate extends Part {

    Set<Feature> getFeatures();

    List<CurveGeometry> getManufacturingBoundary();
}
