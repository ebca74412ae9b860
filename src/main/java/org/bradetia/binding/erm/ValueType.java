package org.bradetia.binding.erm;

/**
 * The value types of parameters and key/value pairs.
 */
public enum ValueType {
    T_BIG_DECIMAL,
    T_BINARY,
    T_BOOLEAN,
    T_BOOLEAN_LIST,
    T_BYTE,
    T_CHARACTER,
    T_DATE,
    T_DOUBLE,
    T_DOUBLE_LIST,
    T_ENUM,
    T_FLOAT,
    T_INTEGER,
    T_INTEGER_LIST,
    T_LONG,
    T_MEASURE,
    T_POINT,
    T_SHORT,
    T_STRING,
    T_STRING_LIST,
    T_VECTOR
}
