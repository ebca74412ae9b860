package org.bradetia.util;

public class StringHelper {
}
