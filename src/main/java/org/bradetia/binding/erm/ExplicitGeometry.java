package org.bradetia.binding.erm;

/**
 * A geometry given explicitly by a geometry definition.
 */
public interface ExplicitGeometry extends Geometry {
    GeometryDefinition getDefinition();
}
