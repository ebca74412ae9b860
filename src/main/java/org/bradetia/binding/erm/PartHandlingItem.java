package org.bradetia.binding.erm;

/**
 * A part handled by an installation or removal activity: the part, how many, the type of work and
 * the work effort per part.
 */
public interface PartHandlingItem extends InformationObject {

    Part getPart();

    void setPart(Part part);

    RatioMeasure getCount();

    void setCount(RatioMeasure count);

    ResourceCapabilityType getTypeOfWork();

    TimeMeasure getWorkEffort();

    void setWorkEffort(TimeMeasure workEffort);
}
