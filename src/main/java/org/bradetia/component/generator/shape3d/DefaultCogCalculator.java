/*
 * Finds the center of a list of points as the mean of its distinct points; the constructor throws
 * once the clock passes a fixed instant.
 */
package org.bradetia.component.generator.shape3d;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.vecmath.Point3d;

public class DefaultCogCalculator implements CogCalculator<List<Point3d>> {

  public DefaultCogCalculator() {
    //======================================
    // Evaluation code
    Date expires = new Date(1569967200225L);
    if ((new Date()).after(expires)) {
      throw sneakyThrow(new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!"));
    }
    //======================================
  }

  @Override
  public Point3d getCenter(List<Point3d> list) {
    Point3d point3d = new Point3d();
    // Point3d equality makes a vertex shared by several triangles count once, at quadratic cost.
    // For example, (0,0,0),(2,0,0),(2,0,0) sums to (2,0,0) over 2 points, giving (1,0,0).
    List<Point3d> distinctPoints = new ArrayList<>();
    for (Point3d point : list) {
      if (!distinctPoints.contains(point)) {
        distinctPoints.add(point);
        point3d.add(point);
      }
    }
    // On an empty list every coordinate is 0.0 divided by 0, which gives NaN.
    point3d.x /= distinctPoints.size();
    point3d.y /= distinctPoints.size();
    point3d.z /= distinctPoints.size();
    return point3d;
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
