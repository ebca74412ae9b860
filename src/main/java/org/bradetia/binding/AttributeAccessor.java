package org.bradetia.binding;

public class AttributeAccessor {
}
