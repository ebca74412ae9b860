package desmoj.core.simulator;

import java.util.Date;
import java.util.Objects;

/**
 * Stand-in for the class TimeInstant of the DESMO-J simulation library (which is not on Maven
 * Central): a point in simulation time, here kept as a date with millisecond precision. Only the
 * members the project uses are present.
 */
public class TimeInstant {

    private final long millis;

    /**
     * @param time the point in time
     */
    public TimeInstant(Date time) {
        this.millis = Objects.requireNonNull(time, "time").getTime();
    }

    /** @return the point in time as a date (a new Date object on every call) */
    public Date getTimeAsDate() {
        return new Date(millis);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TimeInstant && ((TimeInstant) other).millis == millis;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(millis);
    }

    @Override
    public String toString() {
        return getTimeAsDate().toString();
    }
}
