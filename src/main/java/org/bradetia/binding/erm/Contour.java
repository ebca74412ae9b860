package org.bradetia.binding.erm;

import java.util.List;

/**
 * A contour: a geometry definition made of segments.
 */
public interface Contour extends GeometryDefinition {
    Point getStartPoint();

    void setStartPoint(Point startPoint);

    List<Segment> getSegments();

    void setSegments(List<Segment> segments);
}
