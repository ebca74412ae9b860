package org.bradetia.util;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Expands references {@code ${name}} in parameter texts with the values of other parameters.
 */
public final class ParameterEvaluator {

    /** What to do when a reference (or the parameter itself) has no value. */
    public enum NoValueTreatment {
        /** Throw an IllegalArgumentException. */
        THROW_ERROR,
        /** Put in the empty string. */
        EMPTY,
        /** Leave the reference as it is. */
        KEEP
    }

    private static final Pattern REFERENCE = Pattern.compile("\\$\\{([^}]+)\\}");

    /** The deepest nesting of references that is followed (protects against cycles). */
    private static final int MAX_DEPTH = 32;

    private ParameterEvaluator() {
    }

    /**
     * The text with each reference {@code ${name}} replaced by the (itself expanded) value of
     * the parameter name.
     *
     * @throws IllegalArgumentException for a reference without value under
     *             {@link NoValueTreatment#THROW_ERROR}, or for references that nest too deep
     */
    public static String expand(String text, Map<String, ?> values, NoValueTreatment treatment) {
        return expand(text, values, treatment, 0);
    }

    private static String expand(String text, Map<String, ?> values, NoValueTreatment treatment, int depth) {
        if (text == null) {
            return null;
        }
        if (depth > MAX_DEPTH) {
            throw new IllegalArgumentException("references nest too deep (cycle?) in: " + text);
        }
        Matcher m = REFERENCE.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String name = m.group(1).trim();
            Object value = values == null ? null : values.get(name);
            String replacement;
            if (value == null) {
                switch (treatment) {
                case THROW_ERROR:
                    throw new IllegalArgumentException("no value for parameter '" + name + "' in: " + text);
                case EMPTY:
                    replacement = "";
                    break;
                default:
                    replacement = m.group();
                    break;
                }
            } else {
                replacement = expand(value.toString(), values, treatment, depth + 1);
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
