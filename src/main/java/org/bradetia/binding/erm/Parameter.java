package org.bradetia.binding.erm;

public interface Parameter {
}
