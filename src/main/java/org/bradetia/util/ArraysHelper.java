package org.bradetia.util;

public class ArraysHelper {
}
