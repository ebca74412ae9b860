package org.bradetia.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The named values that a calculation passes down to the tool box methods it calls (e.g.
 * {@code "$parameters"}, {@code "$usedFacility"}). A copy made with
 * {@link #ParameterContext(Map)} can be changed without changing the original.
 */
public class ParameterContext extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    public ParameterContext() {
        super();
    }

    /** A copy of the given context (null gives an empty one). */
    public ParameterContext(Map<String, ?> context) {
        super();
        if (context != null) {
            putAll(context);
        }
    }

    /**
     * The value as boolean: a Boolean as it is, a text "true"/"false" (any case) read; the
     * default when there is no value.
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        Object value = get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value != null) {
            return Boolean.parseBoolean(value.toString().trim());
        }
        return defaultValue;
    }

    /**
     * The value as text with its references {@code ${name}} to other values of this context
     * expanded (see {@link ParameterEvaluator}).
     *
     * @throws IllegalArgumentException when the key has no value, or a reference has none, and
     *             the treatment is {@link ParameterEvaluator.NoValueTreatment#THROW_ERROR}
     */
    public String getExpanded(String key, ParameterEvaluator.NoValueTreatment treatment) {
        Object value = get(key);
        if (value == null) {
            switch (treatment) {
            case THROW_ERROR:
                throw new IllegalArgumentException("no value for parameter '" + key + "'");
            case EMPTY:
                return "";
            default:
                return null;
            }
        }
        return ParameterEvaluator.expand(value.toString(), this, treatment);
    }
}
