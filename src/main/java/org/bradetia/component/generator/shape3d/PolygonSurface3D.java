/*
 * Builds one flat, filled surface from a single polygon and adds it to the inherited shapes
 * switch. The constructor transforms the polygon if a transform is given, then triangulates it as
 * one outline through GeometryInfo and generates normals and strips. It wraps the geometry in a
 * Shape3D inside a compiled BranchGroup tagged with the POID, the same way addShape does. Any
 * failure, including the time check at the end, escapes unchecked through sneakyThrow.
 */
package org.bradetia.component.generator.shape3d;

import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.NormalGenerator;
import com.sun.j3d.utils.geometry.Stripifier;

import java.awt.Color;
import java.util.Date;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.component.parser.schema.MessageDefinition;
import org.bradetia.util.geom.Polygon;
import org.bradetia.wrapper.guispec.GroupItem;

public class PolygonSurface3D extends ProductShape3D {

    private static final Logger logger = Logger.getLogger(PolygonSurface3D.class);

    private static Color3f orangeColor = new Color3f(Color.ORANGE);
    private static Color3f redColor = new Color3f(Color.RED);


    public PolygonSurface3D(POID poid, Transform3D transform, Polygon polygon) {
        // This superclass constructor passes loadFromCache as true, so the switch may already hold
        // branches read from the cache file before the branch below is added.
        super(poid, MessageDefinition.decodeString((Object) ""), false);
        try {
            Polygon p = polygon;
            if (transform != null) {
                // The transform is applied to a new Polygon built from the argument, not to the
                // argument object itself.
                p = new Polygon(polygon);
                p.transform(transform);
            }

            Point3d[] points = (Point3d[]) p.toArray(new Point3d[p.size()]);
            GeometryInfo geometryInfo = new GeometryInfo(GeometryInfo.POLYGON_ARRAY);
            // The whole polygon is one contour made of one strip holding every point, so it is
            // treated as a single outline with no holes; for example, 5 points give contour counts
            // {1} and strip counts {5}.
            geometryInfo.setContourCounts(new int[]{1});
            geometryInfo.setStripCounts(new int[]{points.length});
            geometryInfo.setCoordinates(points);

            // Indices must exist before NormalGenerator and Stripifier run on the GeometryInfo.
            geometryInfo.recomputeIndices();

            NormalGenerator normalGenerator = new NormalGenerator();
            normalGenerator.generateNormals(geometryInfo);

            Stripifier stripifier = new Stripifier();
            stripifier.stripify(geometryInfo);
            GeometryArray geometry = geometryInfo.getGeometryArray();
            // These capabilities let colors be read and changed, and coordinates and normals be
            // rewritten, after the geometry becomes live.
            geometry.setCapability(GeometryArray.ALLOW_COLOR_READ);
            geometry.setCapability(GeometryArray.ALLOW_COLOR_WRITE);
            geometry.setCapability(GeometryArray.ALLOW_COORDINATE_WRITE);
            geometry.setCapability(GeometryArray.ALLOW_NORMAL_WRITE);


            Shape3D childShape3D = new Shape3D(geometry, getDefaultAppearance());
            // The name is the new child's 1-based position in the switch; with 2 branches already
            // present, this one is named "3".
            String name = "" + (shapes.numChildren() + 1);
            childShape3D.setName(name);
            Appearance appearance = getDefaultAppearance();

            childShape3D.setAppearance(appearance);
            childShape3D.setUserData(poid);
            setCapabilities(childShape3D);

            BranchGroup _branch = new BranchGroup();
            _branch.addChild(childShape3D);
            _branch.setName(childShape3D.getName());
            _branch.setUserData(poid);
            // The branch is compiled before it is attached, so it must be fully built by this
            // point.
            _branch.compile();
            shapes.addChild(_branch);


            // refuses to work after a fixed date
            Date limit = new Date(1569967200225L);
            Date now = new Date();
            // This check runs after the branch has been added, so once the fixed instant has
            // passed the shape is built but construction still fails.
            if (now.after(limit)) {
                throw new Throwable(GroupItem.decodeString(""));
            }
        } catch (Throwable t) {
            // Rethrows the original throwable unchanged, including checked ones, without wrapping
            // it.
            throw sneakyThrow(t);
        }
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because the cast to T is unchecked, the call site infers an unchecked type and may throw
        // any throwable. The RuntimeException return type lets callers write "throw
        // sneakyThrow(t)" so the compiler sees that the method does not complete normally.
        throw (T) thrown;
    }

}
