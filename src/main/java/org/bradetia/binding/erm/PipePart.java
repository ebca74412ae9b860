package org.bradetia.binding.erm;

/**
 * A part of a pipe.
 */
public interface PipePart extends Part {
}
