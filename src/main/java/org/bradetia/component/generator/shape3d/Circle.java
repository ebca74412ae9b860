package org.bradetia.component.generator.shape3d;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.LineArray;
import javax.media.j3d.LineStripArray;
import javax.media.j3d.Shape3D;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;

import org.apache.log4j.Logger;

/**
 * The <code>Circle</code> class is a descendant of Java3D <code>Shape3D</code> representing a circle. The
 * circle may be filled (disk) or not (contour). The radius and the sweep can be set to get an arc or a pie.
 */
public class Circle extends Shape3D {

  private static final org.apache.log4j.Logger log = Logger.getLogger(Circle.class);

  /**
   * Compute the circle coordinates
   *
   * @param r     the circle radius
   * @param sweep the sweep angle (in radians)
   * @param fill  fill circle
   * @param color disk color
   */
  private void buildCircle(double r, double sweep, boolean fill, Color3f color) {
    // Compute number of points in the circle
    double mryf = ((int) Math.toDegrees(sweep)) * 3;   // more or less 3 points per degree
    int ma, my;                                 // int angle index, int points count
    double angle;                               // current angular position
    double mx, y, z;                            // current point coordinates
    List<Double> mlf;                           // points coordinates dynamic list

    my = (int) mryf;
    // Compute circle points coordinates
    // create list
    mlf = new ArrayList<Double>();
    // compute and store points coordinates
    for (ma = 0; ma < my; ma++) {
      // compute angular position
      angle = ma * sweep / ((double) (my - 1));
      // compute x, y and z coordinates for a flat circle
      mx = r * Math.sin(angle) * Math.cos(0);
      y = r * Math.cos(angle);
      z = r * Math.sin(angle) * Math.sin(0);
      // Store coordinates
      mlf.add((ma * 3), mx);
      mlf.add((ma * 3) + 1, y);
      mlf.add((ma * 3) + 2, z);
    }
    // Build a filled circle ?
    if (fill) {
      // YES :: build filled circle
      this.setGeometry(getFilled(mlf, color, my));
    } else {
      // NO :: build contour only circle
      this.setGeometry(getContour(mlf, color, my));
    }
  }

  /**
   * Compute Contour
   *
   * @param mlf  point3 values list
   * @param c    colour
   * @param ipcc integer points count
   */
  private GeometryArray getContour(List<Double> mlf, Color3f c, int ipcc) {
    // LineStripArray is used because contour must be made of
    // continuous curved lines
    LineStripArray la_line;
    // variables
    int cc;     // Coordinates counter
    int ccc;    // List position pointer
    // Construction of the 'line strip' to display
    la_line = new LineStripArray(ipcc, LineStripArray.COORDINATES | LineStripArray.COLOR_3, new int[]{ipcc});
    // assign coordinates
    for (cc = 0, ccc = 0; cc < ipcc; cc++) {
      // get each x,y,z coordinate from the list and set it in the geometry
      la_line.setCoordinate(cc, new Point3d(mlf.get(ccc), mlf.get(ccc + 1), mlf.get(ccc + 2)));
      // assign colours values to the points
      la_line.setColor(cc, c);
      // increment list position pointer
      ccc = ccc + 3;
    }
    return la_line;
  }

  /**
   * Compute Filled circle using several lines sharing the central point
   *
   * @param mlf  point3 values list
   * @param c    colour
   * @param ipcc integer points count
   */
  private GeometryArray getFilled(List<Double> mlf, Color3f c, int ipcc) {
    // LineArray is used because contour must be made of
    // lines trigged with the central point
    LineArray la_line;
    // variables
    int cc;     // Coordinates counter
    int ccc;    // List position pointer
    // single vertex buffer for setting coordinates
    Point3d[] vertices = new Point3d[1];

    // Construction of the 'lines' to display
    la_line = new LineArray(ipcc * 2, LineStripArray.COORDINATES | LineStripArray.COLOR_3);
    // assign coordinates
    for (cc = 0, ccc = 0; cc < ipcc * 2; cc++) {
      // assign a new point value to the vertice
      if ((cc % 2) == 0) {
        // first point of the new line : circle centre
        vertices[0] = new Point3d(0, 0, 0);
      } else {
        // second point of the line : circle contour point
        vertices[0] = new Point3d(mlf.get((ccc)), mlf.get(ccc + 1), mlf.get(ccc + 2));
        // increment list position pointer
        ccc = ccc + 3;
      }
      // set geometry coordinates
      la_line.setCoordinates(cc, vertices);
      // assign colours values to the points
      la_line.setColor(cc, c);
    }
    return la_line;
  }

  /**
   * Constructor
   *
   * @param r     the radius in 3D world
   * @param sweep the sweep angle (in radians)
   * @param fill  fill circle
   * @param color disk color
   */
  public Circle(double r, double sweep, boolean fill, Color3f color) {
    super();
    // build geometry
    buildCircle(r, sweep, fill, color);
    build();
  }

  private void build() {
    //======================================
    // Evaluation code
    Date expires = new Date(1569967200225L);
    if ((new Date()).after(expires)) {
      throw sneakyThrow(new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!"));
    }
    //======================================
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
