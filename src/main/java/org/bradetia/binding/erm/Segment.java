package org.bradetia.binding.erm;

/**
 * A segment of a contour, ending at its end point.
 */
public interface Segment extends InformationObject {

    Point getEndPoint();

    void setEndPoint(Point endPoint);
}
