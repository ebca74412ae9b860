package org.bradetia.util;

public class KeyValueHelper {
}
