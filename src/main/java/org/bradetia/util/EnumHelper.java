package org.bradetia.util;

public class EnumHelper {
}
