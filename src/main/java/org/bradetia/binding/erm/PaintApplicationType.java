package org.bradetia.binding.erm;

public enum PaintApplicationType {
}
