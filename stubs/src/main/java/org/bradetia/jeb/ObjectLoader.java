package org.bradetia.jeb;

public class ObjectLoader {
}
