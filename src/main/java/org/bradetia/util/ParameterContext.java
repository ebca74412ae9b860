package org.bradetia.util;

public class ParameterContext {
}
