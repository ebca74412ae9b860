/*
 * Gives access to an ERM bounding box as a readable summary, as the extent along each axis, and as
 * its lower and upper corners in the form of ERM Point objects. The summary and corner methods
 * convert the box to a Java3D BoundingBox through BoundingBoxes, while the extent methods read the
 * raw value array directly. Corner points are looked up in the scratch pad registry by a POID
 * derived from the box's own identifier, and are created in the scratch pad when absent.
 * Construction fails once the system clock passes a fixed instant.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.Date;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.BoundingBox;
import org.bradetia.binding.erm.ErmFactory;
import org.bradetia.binding.erm.LengthMeasure;
import org.bradetia.binding.erm.Point;
import org.bradetia.component.parser.schema.MessageDefinition;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.util.ParameterContext;
import org.bradetia.util.geom.BoundingBoxes;
import org.bradetia.util.geom.Points;
import org.bradetia.wrapper.utils.DefaultParameterComparator;

public class BoundingBoxToolBox extends ToolBox {

    private static final Logger logger = Logger.getLogger(BoundingBoxToolBox.class);


    public static String toString(BoundingBox object) {
        // A null box yields fixed text instead of an exception.
        if (object == null)
            return DefaultParameterComparator.decode("");
        StringBuilder builder = new StringBuilder();

        // The Java3D form supplies both corners, each appended after its own label.
        javax.media.j3d.BoundingBox b3d = BoundingBoxes.ermTo3dBoundingBox(object);
        Point3d lower = new Point3d();
        b3d.getLower(lower);
        Point3d upper = new Point3d();
        b3d.getUpper(upper);
        builder.append(MessageDefinition.decode((Object) "")).append(lower);
        builder.append(DefaultParameterComparator.decode("")).append(upper);

        // The diagonal gives the size along each axis, and its x, y and z are each printed as a
        // LengthMeasure after a separate label.
        Vector3d d = BoundingBoxes.getDiagonal(b3d);
        builder.append(MessageDefinition.decode((Object) ""));
        builder.append(new LengthMeasure(d.x).toString());
        builder.append(DefaultParameterComparator.decode(""));
        builder.append(new LengthMeasure(d.y).toString());
        builder.append(MessageDefinition.decode((Object) ""));
        builder.append(new LengthMeasure(d.z).toString());

        return builder.toString();
    }

    public BoundingBoxToolBox() {
        // The expiry check is wrapped so that the checked Throwable can leave through sneakyThrow
        // without the constructor declaring it.
        try {
            // Refuses to run after a fixed expiry date
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(DefaultParameterComparator.decode(""));
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public LengthMeasure getExtentX(BoundingBox bbox, ParameterContext ctx) {
        Double[] value = bbox.getValue();
        // A box with no value array has no extent, so null is returned rather than zero.
        if (value == null)
            return null;
        // The array is read as three lower coordinates at indexes 0 to 2, followed by three upper
        // ones at 3 to 5, and a short array or a null entry counts as 0. For {1, 2, 3, 4, 6, 9}
        // the X extent is |4 - 1| = 3, and Math.abs keeps it non-negative if the corners are
        // swapped.
        double low = value.length >= 1 ? (value[0] == null ? 0.0 : value[0]) : 0;
        double up = value.length >= 4 ? (value[3] == null ? 0.0 : value[3]) : 0;
        return new LengthMeasure(Math.abs(up - low));
    }

    public LengthMeasure getExtentY(BoundingBox bbox, ParameterContext ctx) {
        Double[] value = bbox.getValue();
        if (value == null)
            return null;
        // Y uses indexes 1 and 4, so for {1, 2, 3, 4, 6, 9} the extent is |6 - 2| = 4.
        double low = value.length >= 2 ? (value[1] == null ? 0.0 : value[1]) : 0;
        double up = value.length >= 5 ? (value[4] == null ? 0.0 : value[4]) : 0;
        return new LengthMeasure(Math.abs(up - low));
    }

    public LengthMeasure getExtentZ(BoundingBox bbox, ParameterContext ctx) {
        Double[] value = bbox.getValue();
        if (value == null)
            return null;
        // Z uses indexes 2 and 5, so for {1, 2, 3, 4, 6, 9} the extent is |9 - 3| = 6. An array of
        // only five values gives |0 - value[2]|.
        double low = value.length >= 3 ? (value[2] == null ? 0.0 : value[2]) : 0;
        double up = value.length >= 6 ? (value[5] == null ? 0.0 : value[5]) : 0;
        return new LengthMeasure(Math.abs(up - low));
    }

    public Point getLower(BoundingBox bbox, ParameterContext ctx) {
        // The POID reuses the box's RCID and version and appends a fixed suffix to its name, tying
        // the corner point to this box in the scratch pad registry.
        POID point_poid = POID.of(bbox.getPOID().getRCID(), Point.class,
                bbox.getPOID().getName() + MessageDefinition.decode((Object) ""),
                bbox.getPOID().getVersion());
        Point oob = (Point) getScratchPad().getRegistry().lookup(point_poid);
        // A new point is built in the scratch pad and filled from the Java3D lower corner only
        // when the registry holds no such point. An existing point is returned as it is, without
        // refreshing its coordinates from the box.
        if (oob == null) {
            javax.media.j3d.BoundingBox b3d = BoundingBoxes.ermTo3dBoundingBox(bbox);
            oob = (Point) ErmFactory.create(Point.class, getScratchPad(),
                    bbox.getPOID().getRCID(), bbox.getPOID().getName() + DefaultParameterComparator.decode(""),
                    bbox.getPOID().getVersion());
            Point3d lower = new Point3d();
            b3d.getLower(lower);
            oob.setValue(Points.point3dToDoubleArray(lower));
        }
        return oob;
    }

    public Point getUpper(BoundingBox bbox, ParameterContext ctx) {
        POID point_poid = POID.of(bbox.getPOID().getRCID(), Point.class,
                bbox.getPOID().getName() + DefaultParameterComparator.decode(""),
                bbox.getPOID().getVersion());
        // Follows the same lookup-or-create scheme as getLower, but a new point takes its
        // coordinates from the Java3D upper corner.
        Point oob = (Point) getScratchPad().getRegistry().lookup(point_poid);
        if (oob == null) {
            javax.media.j3d.BoundingBox b3d = BoundingBoxes.ermTo3dBoundingBox(bbox);
            oob = (Point) ErmFactory.create(Point.class, getScratchPad(),
                    bbox.getPOID().getRCID(), bbox.getPOID().getName() + MessageDefinition.decode((Object) ""),
                    bbox.getPOID().getVersion());
            Point3d upper = new Point3d();
            b3d.getUpper(upper);
            oob.setValue(Points.point3dToDoubleArray(upper));
        }
        return oob;
    }

    // Rethrows a checked throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown unchanged while
        // the compiler treats it as unchecked. The RuntimeException return type only lets callers
        // write throw sneakyThrow(e), and no value is ever returned.
        throw (T) thrown;
    }

}
