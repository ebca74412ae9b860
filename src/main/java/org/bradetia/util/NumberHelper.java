package org.bradetia.util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.ParseException;

import javax.measure.Measure;
import javax.measure.unit.Unit;

/**
 * Number helpers: conversion of objects to double, tolerant comparisons, rounding and parsing
 * of numbers, measures ("1.5 m") and units.
 */
public final class NumberHelper {

    /** Tolerance of {@link #epsilonEquals(double, double)} and {@link #isZero(double)}. */
    public static final double EPSILON = 1e-6;

    /** Tolerance of {@link #epsilon2Equals(double, double)}: the square of {@link #EPSILON}. */
    public static final double EPSILON2 = EPSILON * EPSILON;

    private NumberHelper() {
    }

    /** Whether the value is zero within {@link #EPSILON}. */
    public static boolean isZero(double value) {
        return Math.abs(value) < EPSILON;
    }

    /** Whether the values differ by less than {@link #EPSILON}. */
    public static boolean epsilonEquals(double a, double b) {
        return Math.abs(a - b) < EPSILON;
    }

    /** Whether the values differ by less than {@link #EPSILON}; a null number equals nothing. */
    public static boolean epsilonEquals(double a, Number b) {
        return b != null && epsilonEquals(a, b.doubleValue());
    }

    /** Whether the values differ by less than {@link #EPSILON2}. */
    public static boolean epsilon2Equals(double a, double b) {
        return Math.abs(a - b) < EPSILON2;
    }

    /**
     * Whether two numbers are equal in value: exactly when both are integral (byte, short, int,
     * long, BigInteger) or BigDecimal, else as double.
     */
    public static boolean valueEquals(Number a, Number b) {
        BigDecimal x = exactValue(a);
        BigDecimal y = exactValue(b);
        if (x != null && y != null) {
            return x.compareTo(y) == 0;
        }
        return Double.compare(a.doubleValue(), b.doubleValue()) == 0;
    }

    /** The exact value of an integral number or a BigDecimal; null for other numbers. */
    private static BigDecimal exactValue(Number n) {
        if (n instanceof BigDecimal) {
            return (BigDecimal) n;
        }
        if (n instanceof BigInteger) {
            return new BigDecimal((BigInteger) n);
        }
        if (n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte) {
            return BigDecimal.valueOf(n.longValue());
        }
        return null;
    }

    /**
     * The object as double: a Number's value, a Measure's value in its own unit, or a String
     * parsed as number; null for null.
     *
     * @throws IllegalArgumentException when the object cannot be read as number
     */
    public static Double asDouble(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Measure) {
            Object v = ((Measure<?, ?>) value).getValue();
            return v instanceof Number ? ((Number) v).doubleValue() : asDouble(v);
        }
        if (value instanceof String) {
            try {
                return Double.valueOf(((String) value).trim());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("not a number: " + value, e);
            }
        }
        throw new IllegalArgumentException("not a number: " + value + " (" + value.getClass().getName() + ")");
    }

    /** As {@link #asDouble(Object)}, with the default for null. */
    public static Double asDouble(Object value, double defaultValue) {
        Double d = asDouble(value);
        return d == null ? defaultValue : d;
    }

    /** Rounds half up to the number of decimal places. */
    public static double round(double value, int places) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return value;
        }
        return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Reads a number, a measure or a unit from text: an integer gives Integer or Long, another
     * number Double, "number unit" (e.g. "1.5 m") a {@link Measure}, a unit alone (e.g. "mm") the
     * {@link Unit}.
     *
     * @throws ParseException when the text is none of these
     */
    public static Object valueOf(String text) throws ParseException {
        if (text == null) {
            throw new ParseException("no value", 0);
        }
        String s = text.trim();
        if (s.isEmpty()) {
            throw new ParseException("empty value", 0);
        }
        Number number = parseNumber(s);
        if (number != null) {
            return number;
        }
        int split = numberPrefixLength(s);
        if (split > 0) {
            Number n = parseNumber(s.substring(0, split));
            String unitText = s.substring(split).trim();
            if (n != null) {
                try {
                    return Measure.valueOf(n.doubleValue(), Unit.valueOf(unitText));
                } catch (IllegalArgumentException e) {
                    throw new ParseException("unknown unit '" + unitText + "' in: " + text, split);
                }
            }
        }
        try {
            return Unit.valueOf(s);
        } catch (IllegalArgumentException e) {
            throw new ParseException("neither number, measure nor unit: " + text, 0);
        }
    }

    private static Number parseNumber(String s) {
        try {
            long l = Long.parseLong(s);
            if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE) {
                return (int) l;
            }
            return l;
        } catch (NumberFormatException e) {
            // not an integer
        }
        try {
            return Double.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The length of the leading number of "number unit" text, 0 when it does not start with one. */
    private static int numberPrefixLength(String s) {
        int i = 0;
        int n = s.length();
        if (i < n && (s.charAt(i) == '+' || s.charAt(i) == '-')) {
            i++;
        }
        int digits = 0;
        while (i < n && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) {
            i++;
            digits++;
        }
        if (digits == 0) {
            return 0;
        }
        if (i < n && (s.charAt(i) == 'e' || s.charAt(i) == 'E')) {
            int j = i + 1;
            if (j < n && (s.charAt(j) == '+' || s.charAt(j) == '-')) {
                j++;
            }
            int expDigits = 0;
            while (j < n && Character.isDigit(s.charAt(j))) {
                j++;
                expDigits++;
            }
            if (expDigits > 0) {
                i = j;
            }
        }
        return i;
    }
}
