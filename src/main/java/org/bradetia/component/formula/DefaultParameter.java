package org.bradetia.component.formula;

import java.util.Objects;

import javax.measure.Measure;

/**
 * Plain {@link Parameter}: a name, a value, an optional declared value class and an access mode.
 * A parameter with the access mode {@link Parameter.AccessMode#RO} refuses new values.
 */
public class DefaultParameter implements Parameter {

    private final String name;
    private Object value;
    private Class<?> type;
    private AccessMode accessMode = AccessMode.RW;

    public DefaultParameter(String name) {
        this.name = name;
    }

    public DefaultParameter(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public DefaultParameter(String name, Class<?> type) {
        this.name = name;
        this.type = type;
    }

    public DefaultParameter(String name, Object value, AccessMode accessMode) {
        this(name, value);
        this.accessMode = Objects.requireNonNull(accessMode, "access mode");
    }

    public DefaultParameter(String name, Object value, Class<?> type, AccessMode accessMode) {
        this(name, value, accessMode);
        this.type = type;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Object getValue() {
        return value;
    }

    /**
     * @throws IllegalStateException if the parameter is read only
     */
    @Override
    public void setValue(Object value) {
        if (accessMode == AccessMode.RO) {
            throw new IllegalStateException("parameter " + name + " is read only");
        }
        this.value = value;
    }

    @Override
    public double getDoubleValue() {
        if (value == null) {
            throw new IllegalStateException("parameter " + name + " has no value");
        }
        return toDouble(name, value);
    }

    @Override
    public Class<?> getType() {
        return type;
    }

    @Override
    public void setType(Class<?> type) {
        this.type = type;
    }

    @Override
    public boolean isSet() {
        return value != null;
    }

    public void setAccessType(AccessMode accessMode) {
        this.accessMode = Objects.requireNonNull(accessMode, "access mode");
    }

    /**
     * Orders by name, then by the text of the value (a parameter without value comes first).
     */
    @Override
    public int compareTo(Parameter other) {
        int result = compareText(name, other.getName());
        if (result == 0) {
            result = compareText(value == null ? null : value.toString(),
                    other.getValue() == null ? null : other.getValue().toString());
        }
        return result;
    }

    private static int compareText(String a, String b) {
        if (a == null) {
            return b == null ? 0 : -1;
        }
        return b == null ? 1 : a.compareTo(b);
    }

    /**
     * Converts a parameter value to a double: numbers, booleans (1/0), numeric strings, the
     * JScience measures with a numeric value (the project's measures are such measures).
     */
    static double toDouble(String name, Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1.0 : 0.0;
        }
        if (value instanceof Measure && ((Measure) value).getValue() instanceof Number) {
            return ((Number) ((Measure) value).getValue()).doubleValue();
        }
        if (value instanceof String) {
            try {
                return Double.parseDouble(((String) value).trim());
            } catch (NumberFormatException ex) {
                throw new IllegalStateException("value of " + name + " is not a number: " + value, ex);
            }
        }
        throw new IllegalStateException("value of " + name + " is not numeric: " + value.getClass().getName());
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
