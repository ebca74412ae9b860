package org.bradetia.jeb;

public class AttributeDescriptor {
}
