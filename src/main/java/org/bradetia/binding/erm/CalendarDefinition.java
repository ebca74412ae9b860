package org.bradetia.binding.erm;

import java.util.Collection;
import java.util.Set;

/**
 * A calendar: working days and special days.
 */
public interface CalendarDefinition extends ErmObject {
    CalendarDayType getDefaultDayClassification();

    void setDefaultDayClassification(CalendarDayType defaultDayClassification);

    String getReferenceTime();

    Set<CalendarDay> getSpecialDays();

    void setSpecialDays(Collection<CalendarDay> specialDays);

    /** @return the offset of the first day of the week */
    Integer getWeekStartOffset();

    void setWeekStartOffset(Integer weekStartOffset);

    void setTypeX(String typeX);

    void setReferenceTime(String referenceTime);
}
