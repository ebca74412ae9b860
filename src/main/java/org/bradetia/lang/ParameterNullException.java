package org.bradetia.lang;

public class ParameterNullException {
}
