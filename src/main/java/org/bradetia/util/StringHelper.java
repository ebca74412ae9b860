package org.bradetia.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * String helpers: emptiness tests, case changes, padding and splitting strings into typed lists.
 */
public final class StringHelper {

    /** The line separator used in texts built by the code. */
    public static final String LINEFEED = "\n";

    /** Delimiters used when none are given: comma, semicolon and white space. */
    public static final String DEFAULT_DELIMITERS = ",; \t\n\r\f";

    private StringHelper() {
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** True when the object is not null and its text is not empty. */
    public static boolean isNotEmpty(Object o) {
        return o != null && !o.toString().isEmpty();
    }

    /** Null safe equality of two strings. */
    public static boolean equals(String a, String b) {
        return Objects.equals(a, b);
    }

    public static String toFirstCharUpperCase(String s) {
        return StringUtils.capitalize(s);
    }

    public static String toFirstCharLowerCase(String s) {
        return StringUtils.uncapitalize(s);
    }

    /**
     * Joins the parts of the string separated by the separator, each part starting with an upper
     * case character (the rest of each part is kept): "steel_part" with "_" gives "SteelPart".
     * An empty separator only turns the first character to upper case.
     */
    public static String toCamelCase(String s, String separator) {
        if (s == null) {
            return null;
        }
        if (isNullOrEmpty(separator)) {
            return toFirstCharUpperCase(s);
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (String part : s.split(Pattern.quote(separator))) {
            sb.append(toFirstCharUpperCase(part));
        }
        return sb.toString();
    }

    /** A string of n blanks (empty for n <= 0). */
    public static String getSpaces(int n) {
        return n <= 0 ? "" : StringUtils.repeat(' ', n);
    }

    /** Splits at any of the {@link #DEFAULT_DELIMITERS}; the parts are trimmed, empty parts dropped. */
    public static List<String> parseToStringList(String s) {
        return parseToStringList(s, DEFAULT_DELIMITERS);
    }

    /**
     * Splits at any of the delimiter characters; the parts are trimmed and empty parts dropped.
     * A null string gives an empty list; empty delimiters give the whole (trimmed) string.
     */
    public static List<String> parseToStringList(String s, String delimiters) {
        List<String> result = new ArrayList<>();
        if (s == null) {
            return result;
        }
        if (isNullOrEmpty(delimiters)) {
            if (!s.trim().isEmpty()) {
                result.add(s.trim());
            }
            return result;
        }
        StringTokenizer tokenizer = new StringTokenizer(s, delimiters);
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken().trim();
            if (!token.isEmpty()) {
                result.add(token);
            }
        }
        return result;
    }

    /** Splits like {@link #parseToStringList(String, String)} and parses each part as integer. */
    public static List<Integer> parseToIntegerList(String s, String delimiters) {
        List<Integer> result = new ArrayList<>();
        for (String part : parseToStringList(s, delimiters)) {
            result.add(Integer.valueOf(part));
        }
        return result;
    }

    /** Splits like {@link #parseToStringList(String, String)} and parses each part as double. */
    public static List<Double> parseToDoubleList(String s, String delimiters) {
        List<Double> result = new ArrayList<>();
        for (String part : parseToStringList(s, delimiters)) {
            result.add(Double.valueOf(part));
        }
        return result;
    }

    /**
     * Splits like {@link #parseToStringList(String, String)} and reads each part as boolean:
     * "true", "yes", "y", "1" and "on" (any case) are true, everything else false.
     */
    public static List<Boolean> parseToBooleanList(String s, String delimiters) {
        List<Boolean> result = new ArrayList<>();
        for (String part : parseToStringList(s, delimiters)) {
            result.add(Arrays.asList("true", "yes", "y", "1", "on").contains(part.toLowerCase()));
        }
        return result;
    }
}
