package org.bradetia.jeb;

public class NoSuchImplementationException {
}
