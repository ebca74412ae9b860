package org.bradetia.util.reflect;

public class GenericsHelper {
}
