package org.bradetia.util.geom;

public enum Orientation {
}
