package org.bradetia.component.generator.shape2d;

public enum Layer {
}
