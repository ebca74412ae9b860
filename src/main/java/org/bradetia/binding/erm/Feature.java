package org.bradetia.binding.erm;

public interface Feature {
}
