package org.bradetia.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;

/**
 * Reads and writes dates as ISO text: a date as {@code yyyy-MM-dd}, a time stamp ("hi-res
 * date") as {@code yyyy-MM-dd'T'HH:mm:ss.SSS} in the default time zone.
 */
public final class DateHelper {

    public static final String ISO_DATE_PATTERN = "yyyy-MM-dd";
    public static final String ISO_HIRES_DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS";

    private DateHelper() {
    }

    private static SimpleDateFormat format(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setLenient(false);
        return f;
    }

    /** A calendar at midnight of the day; month 1 is January. */
    public static Calendar getCalendarAt(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day, 0, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    public static String formatIsoDate(Date date) {
        return format(ISO_DATE_PATTERN).format(date);
    }

    public static String formatIsoHiResDate(Date date) {
        return format(ISO_HIRES_DATE_PATTERN).format(date);
    }

    public static String formatIsoHiResDate(Calendar calendar) {
        return formatIsoHiResDate(calendar.getTime());
    }

    public static TimeStamp parseIsoDate(String text) throws ParseException {
        return new TimeStamp(parse(ISO_DATE_PATTERN, text));
    }

    public static Calendar parseIsoDateToCalendar(String text) throws ParseException {
        return toCalendar(parseIsoDate(text));
    }

    public static TimeStamp parseIsoHiResDate(String text) throws ParseException {
        return new TimeStamp(parse(ISO_HIRES_DATE_PATTERN, text));
    }

    public static Calendar parseIsoHiResDateToCalendar(String text) throws ParseException {
        return toCalendar(parseIsoHiResDate(text));
    }

    public static LocalDateTime parseIsoHiResDateToLocalDateTime(String text) throws ParseException {
        return LocalDateTime.ofInstant(parseIsoHiResDate(text).toInstant(), ZoneId.systemDefault());
    }

    /**
     * Compares two ISO time stamps by the time they stand for; null sorts first. Texts that are
     * no time stamps are compared as text.
     */
    public static int compare(String a, String b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        try {
            return parseIsoHiResDate(a).compareTo(parseIsoHiResDate(b));
        } catch (ParseException e) {
            return a.compareTo(b);
        }
    }

    private static Date parse(String pattern, String text) throws ParseException {
        if (text == null) {
            throw new ParseException("no date", 0);
        }
        return format(pattern).parse(text.trim());
    }

    private static Calendar toCalendar(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c;
    }
}
