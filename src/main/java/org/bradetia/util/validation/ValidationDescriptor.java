package org.bradetia.util.validation;

public interface ValidationDescriptor {
}
