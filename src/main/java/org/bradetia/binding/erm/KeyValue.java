/*
 * Pairs a string key with a string value plus a ValueType; NestedKeyValue adds sub entries.
 */
package org.bradetia.binding.erm;

/**
 * A key and its value.
 */
public interface KeyValue extends InformationObject {
    String getKey();

    void setKey(String key);

    String getValue();

    void setValue(String value);

    ValueType getTypeX();

    void setTypeX(ValueType typeX);
}
