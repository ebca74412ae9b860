package org.bradetia.binding.erm;

/**
 * A buffer area in which products wait between activities.
 */
public interface Buffer extends Facility {
    MaximumObject getCapacity();

    void setCapacity(MaximumObject capacity);

    /** @return how long a product may wait in the buffer */
    TimeMeasure getWaitTimeout();

    void setWaitTimeout(TimeMeasure waitTimeout);
}
