package org.bradetia.util.geom;

public class BoundingBoxes {

    public static class Face {
    }
}
