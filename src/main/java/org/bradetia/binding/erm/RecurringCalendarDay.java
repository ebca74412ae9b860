package org.bradetia.binding.erm;

/**
 * A calendar day that recurs every period, at an offset from the period start.
 */
public interface RecurringCalendarDay extends CalendarDay {

    Integer getOffset();

    void setOffset(Integer offset);

    Period getRecurringPeriod();

    void setRecurringPeriod(Period recurringPeriod);
}
