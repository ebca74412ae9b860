package org.bradetia.util;

public class DateHelper {
}
