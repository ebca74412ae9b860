package org.bradetia.binding.erm;

/**
 * The methods of applying paint.
 */
public enum PaintApplicationType {
    AIRLESS_SPRAY,
    BRUSH,
    DIP,
    PRINT,
    ROLL,
    SPRAY
}
