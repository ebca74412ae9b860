package org.bradetia.binding.erm;

public interface Cutout {
}
