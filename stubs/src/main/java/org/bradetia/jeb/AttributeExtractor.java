package org.bradetia.jeb;

public class AttributeExtractor {
}
