package org.bradetia.component.formula;

public interface Parameter {
}
