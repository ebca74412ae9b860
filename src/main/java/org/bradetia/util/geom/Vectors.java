package org.bradetia.util.geom;

public class Vectors {

    public static class Coordinate {
    }
}
