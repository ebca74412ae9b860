/*
 * Classifications a calendar day can take; CalendarDefinition uses one as its default.
 */
package org.bradetia.binding.erm;

/**
 * Kinds of calendar days.
 */
public enum CalendarDayType {
    BUSINESS_DAY,
    WEEKEND,
    NON_BUSINESS_DAY,
    VACATION_DAY,
    COMPANY_HOLIDAY,
    REGIONAL_HOLIDAY,
    PUBLIC_HOLIDAY;
}
