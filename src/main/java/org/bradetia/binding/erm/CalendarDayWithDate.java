package org.bradetia.binding.erm;

/**
 * A special calendar day given by a date.
 */
public interface CalendarDayWithDate extends CalendarDay {
    Integer getDay();

    void setDay(Integer day);

    /** @return the month, 1 to 12 */
    Integer getMonth();

    void setMonth(Integer month);

    Integer getYear();

    void setYear(Integer year);
}
