package org.bradetia.binding.erm;

/**
 * The description of a shaping activity (bending, rolling, pressing...).
 */
public interface ShapeActivityDescription extends ActivityDescription {
}
