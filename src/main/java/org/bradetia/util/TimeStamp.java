package org.bradetia.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A point in time with millisecond resolution. Besides being a {@link Date} it gives the
 * version string that object identifiers (POID) carry: the time in UTC as
 * {@code yyyyMMddHHmmssSSS} (17 digits), which sorts like the time itself.
 */
public class TimeStamp extends Date {

    private static final long serialVersionUID = 1L;

    /** The pattern of {@link #getVersionString()}. */
    public static final String VERSION_PATTERN = "yyyyMMddHHmmssSSS";

    /** The last time handed out by {@link #currentTimeVersionString()}, to keep them unique. */
    private static final AtomicLong lastVersionTime = new AtomicLong();

    /** Now. */
    public TimeStamp() {
        super();
    }

    public TimeStamp(long time) {
        super(time);
    }

    public TimeStamp(Date date) {
        super(date.getTime());
    }

    /** The version string of this time: UTC, {@code yyyyMMddHHmmssSSS}. */
    public String getVersionString() {
        return versionFormat().format(this);
    }

    /**
     * The version string of the current time. Two calls never give the same string: when the
     * clock has not moved on, the time is advanced by a millisecond.
     */
    public static String currentTimeVersionString() {
        long now = System.currentTimeMillis();
        long time = lastVersionTime.updateAndGet(last -> Math.max(now, last + 1));
        return new TimeStamp(time).getVersionString();
    }

    private static SimpleDateFormat versionFormat() {
        SimpleDateFormat f = new SimpleDateFormat(VERSION_PATTERN);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        f.setLenient(false);
        return f;
    }
}
