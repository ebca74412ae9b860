package org.bradetia.util;

public class NumberHelper {
}
