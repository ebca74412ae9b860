package org.bradetia.util.geom;

public class Line3D {
}
