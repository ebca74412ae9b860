package org.bradetia.binding.erm;

/**
 * A node of the product structure: it carries estimated dimensions and a position.
 */
public interface ProductStructureNode extends StructureNode {

    BoundingBox getDimensions();

    CoordinateSystem getPosition();
}
