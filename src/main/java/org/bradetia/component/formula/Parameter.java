package org.bradetia.component.formula;

/**
 * A named value that is handed to a {@link FormulaProcessor} as input or comes back from it as a
 * result. Parameters compare by their name first.
 */
public interface Parameter extends Comparable<Parameter> {

    /**
     * How a parameter may be changed: read only, read-write, or read-write meta data (a parameter
     * that describes the object it belongs to, such as a catalogue property of a part).
     */
    enum AccessMode {
        RO,
        RW,
        RW_META
    }

    String getName();

    Object getValue();

    void setValue(Object value);

    /**
     * @return the value as a double (numbers, booleans as 1/0, numeric strings and measures)
     * @throws IllegalStateException if the parameter has no value or the value is not numeric
     */
    double getDoubleValue();

    /**
     * @return the declared class of the value, or null if none was declared
     */
    Class<?> getType();

    void setType(Class<?> type);

    /**
     * @return true if the parameter holds a value
     */
    boolean isSet();
}
