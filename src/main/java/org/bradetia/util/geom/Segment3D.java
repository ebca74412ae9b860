package org.bradetia.util.geom;

public class Segment3D {
}
