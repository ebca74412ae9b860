package org.bradetia.binding.erm;

/**
 * Shapes of finite elements.
 */
public enum FeaElementShapeType {
    TRIANGLE,
    QUADRILATERAL,
    TETRAHEDRON,
    PYRAMID,
    WEDGE,
    HEXAHEDRON;
}
