/*
 * Computes a single center point from a collection of points of type T.
 */
package org.bradetia.component.generator.shape3d;

import javax.vecmath.Point3d;

@FunctionalInterface
public interface CogCalculator<T> {

  Point3d getCenter(T points);
}
