package org.bradetia.util.converter;

/**
 * Converts values to text and back, e.g. for the cells of a report. An implementation named by its
 * class name in a converter spec of {@link ConverterHelper} is created through its public no-arg
 * constructor.
 */
public interface Converter {

    /** @return the text of the value */
    String getAsString(Object value);

    /** @return the value read from the text */
    Object getAsObject(String value);
}
