package org.bradetia.component.generator.shape2d;

/**
 * The drawing layers of a 2D drawing, from the background to the front (the order of the
 * constants is the drawing order).
 */
public enum Layer {
    hull,
    plates,
    profiles,
    cutouts,
    seams,
    markings,
    texts
}
