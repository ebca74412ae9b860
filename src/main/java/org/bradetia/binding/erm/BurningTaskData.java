package org.bradetia.binding.erm;

/**
 * Data of one burning task: its type and path lengths.
 */
public interface BurningTaskData extends InformationObject {
    BurningTaskType getTaskType();

    /** @return the length of the path, idle moves included */
    LengthMeasure getTotalPathLength();

    /** @return the length of the idle moves */
    LengthMeasure getTotalIdleLength();
}
