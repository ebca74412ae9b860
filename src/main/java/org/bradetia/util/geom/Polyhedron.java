package org.bradetia.util.geom;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A solid bounded by plane faces: the list of its face polygons.
 */
public class Polyhedron extends ArrayList<Polygon> {

    private static final long serialVersionUID = 1L;

    public Polyhedron(Collection<Polygon> faces) {
        super(faces);
    }
}
