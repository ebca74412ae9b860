package org.bradetia.binding;

public class ModelFactory {
}
