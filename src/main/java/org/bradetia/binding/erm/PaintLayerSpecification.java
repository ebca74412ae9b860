package org.bradetia.binding.erm;

/**
 * The specification of one paint layer: application method, spreading rate and drying time.
 */
public interface PaintLayerSpecification extends InformationObject {

    PaintApplicationType getApplicationMethod();

    AreaSpreadingRateMeasure getSpreadingRate();

    TimeMeasure getDryingTime();
}
