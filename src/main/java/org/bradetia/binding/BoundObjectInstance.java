package org.bradetia.binding;

public class BoundObjectInstance {
}
