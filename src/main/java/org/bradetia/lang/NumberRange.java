package org.bradetia.lang;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * A closed range of numbers [lower, upper]. A null bound means the range is open on that side.
 *
 * @param <T> the number type
 */
public class NumberRange<T extends Number & Comparable<T>> {

    private final T lowerBound;
    private final T upperBound;

    public NumberRange(T lowerBound, T upperBound) {
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
    }

    public T getLowerBound() {
        return lowerBound;
    }

    public T getUpperBound() {
        return upperBound;
    }

    /** Whether the value lies in the range, bounds included; a null bound does not limit. */
    public boolean isInInclusiveRange(Number value) {
        if (value == null) {
            return false;
        }
        double v = value.doubleValue();
        return (lowerBound == null || lowerBound.doubleValue() <= v)
                && (upperBound == null || v <= upperBound.doubleValue());
    }

    /**
     * The smallest range that holds both ranges: the lower of the two lower bounds and the higher
     * of the two upper bounds. A null range is ignored.
     */
    public static <T extends Number & Comparable<T>> NumberRange<T> union(NumberRange<T> a, NumberRange<T> b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        return new NumberRange<>(min(a.lowerBound, b.lowerBound), max(a.upperBound, b.upperBound));
    }

    private static <T extends Comparable<T>> T min(T a, T b) {
        if (a == null || b == null) {
            return null;
        }
        return a.compareTo(b) <= 0 ? a : b;
    }

    private static <T extends Comparable<T>> T max(T a, T b) {
        if (a == null || b == null) {
            return null;
        }
        return a.compareTo(b) >= 0 ? a : b;
    }

    /**
     * Reads a range from the legal values of a property, written as a list like
     * {@code [lower, <range marker>, upper]}. The entries that are numbers give the bounds in
     * their order; an entry that is missing or empty on one side of the marker leaves the range
     * open there.
     *
     * @throws ParseException when the list holds no number, or more than two
     */
    public static NumberRange<Double> parseRange(List<?> legalValues) throws ParseException {
        if (legalValues == null || legalValues.isEmpty()) {
            throw new ParseException("no range given", 0);
        }
        List<Double> numbers = new ArrayList<>();
        int markerIndex = -1;
        for (int i = 0; i < legalValues.size(); i++) {
            Object item = legalValues.get(i);
            String s = item == null ? "" : item.toString().trim();
            if (s.isEmpty()) {
                continue;
            }
            Double d = parseNumber(s);
            if (d == null) {
                if (markerIndex < 0) {
                    markerIndex = numbers.size();
                }
            } else {
                numbers.add(d);
            }
        }
        if (numbers.isEmpty() || numbers.size() > 2) {
            throw new ParseException("not a range: " + legalValues, 0);
        }
        if (numbers.size() == 2) {
            return new NumberRange<>(numbers.get(0), numbers.get(1));
        }
        // one number: the marker tells on which side it stands
        return markerIndex == 0 ? new NumberRange<>(null, numbers.get(0)) : new NumberRange<>(numbers.get(0), null);
    }

    private static Double parseNumber(String s) {
        NumberFormat format = NumberFormat.getNumberInstance(Locale.ROOT);
        ParsePosition pos = new ParsePosition(0);
        Number n = format.parse(s, pos);
        if (n == null || pos.getIndex() != s.length()) {
            try {
                return Double.valueOf(s);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return n.doubleValue();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof NumberRange)) {
            return false;
        }
        NumberRange<?> r = (NumberRange<?>) o;
        return Objects.equals(lowerBound, r.lowerBound) && Objects.equals(upperBound, r.upperBound);
    }

    @Override
    public int hashCode() {
        return Objects.hash(lowerBound, upperBound);
    }

    @Override
    public String toString() {
        return "[" + lowerBound + ", " + upperBound + "]";
    }
}
