package org.bradetia.util.geom;

/**
 * The orientation of a flat part or assembly by the axis its normal (smallest extent) lies
 * along: X (transverse plane), Y (longitudinal vertical plane), Z (horizontal), or OBLIQUE.
 */
public enum Orientation {
    X, Y, Z, OBLIQUE
}
