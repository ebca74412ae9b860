package org.bradetia.binding.erm;

public interface SteelPart {
}
