package org.bradetia.util;

public class Assertions {
}
