package org.bradetia.binding.erm;

/**
 * A special day of a calendar.
 */
public interface CalendarDay extends InformationObject {
    CalendarDayType getClassification();

    void setClassification(CalendarDayType classification);

    /** @return the number of days the entry lasts */
    Integer getDuration();
}
