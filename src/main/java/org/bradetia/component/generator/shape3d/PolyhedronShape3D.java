/*
 * Turns a polyhedron made of polygons into one indexed quad or triangle mesh. The constructor
 * walks each polygon, drops its last point, and maps every point to a shared vertex index through
 * getVertexIndex, so equal points become one vertex. The index and vertex lists feed a
 * GeometryInfo. buildGeometry then generates normals and strips, wraps the result in a Face,
 * applies the inherited transform to that Face's coordinates and normals in place, and attaches
 * it. Any other geometry type is rejected, and all failures escape unchecked.
 */
package org.bradetia.component.generator.shape3d;

import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.NormalGenerator;
import com.sun.j3d.utils.geometry.Stripifier;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3f;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.component.parser.schema.FileDefinition;
import org.bradetia.util.geom.Polygon;
import org.bradetia.util.geom.Polyhedron;
import org.bradetia.wrapper.guispec.GroupItem;

public class PolyhedronShape3D extends ProductShape3D {
    /**
     * Keys match by Point3d equality, which compares coordinates exactly, so only exactly equal
     * points share an index; nearly equal points get separate vertices.
     */
    private final Map<Point3d, Integer> vertexIndices = new HashMap<Point3d, Integer>();
    private static final Logger logger = Logger.getLogger(PolyhedronShape3D.class);
    /**
     * A point's position in this list is the index stored for it in vertexIndices, so the two must
     * only be updated together through getVertexIndex.
     */
    List<Point3d> vertices = new ArrayList<Point3d>();

    /**
     * Returns an existing index or appends a new vertex; for example, points A, B, A give indices
     * 0, 1, 0 and vertices [A, B].
     */
    private int getVertexIndex(Point3d vertex) {
        int index;
        Integer indexI = vertexIndices.get(vertex);
        if (indexI == null) {
            index = vertices.size();
            vertices.add(vertex);
            vertexIndices.put(vertex, Integer.valueOf(index));
        } else {
            index = indexI.intValue();
        }
        return index;
    }

    private void buildGeometry(GeometryInfo geometryinfo) {
        NormalGenerator normalgenerator = new NormalGenerator();
        normalgenerator.generateNormals(geometryinfo);
        Stripifier stripifier = new Stripifier();
        stripifier.stripify(geometryinfo);
        GeometryArray geometry = geometryinfo.getGeometryArray();
        geometry.setCapability(GeometryArray.ALLOW_COLOR_READ);
        geometry.setCapability(GeometryArray.ALLOW_COLOR_WRITE);
        geometry.setCapability(GeometryArray.ALLOW_COORDINATE_WRITE);
        geometry.setCapability(GeometryArray.ALLOW_NORMAL_WRITE);
        // The Face is numbered with the switch's next 1-based child position, like the other
        // builders.
        Face face = new Face(poid, geometry, new DefaultCogCalculator(), getDefaultAppearance(), shapes.numChildren() + 1);
        Enumeration geometries = face.getFace().getAllGeometries();
        while (geometries.hasMoreElements()) {
            GeometryArray nextElement = (GeometryArray) geometries.nextElement();
            // Coordinates and normals are rewritten in place, which is why coordinate and normal
            // write capabilities are set above.
            for (int i = 0; i < nextElement.getVertexCount(); i++) {
                Point3d co = new Point3d();
                Vector3f normal = new Vector3f();
                nextElement.getCoordinate(i, co);
                nextElement.getNormal(i, normal);
                // The transform comes from the superclass field set by the constructor; when it is
                // null the points keep their polyhedron coordinates.
                if (transform != null) {
                    transform.transform(co);
                    transform.transform(normal);
                }
                nextElement.setCoordinate(i, co);
                // A transform that scales can change a normal's length, so each normal is made
                // unit length again before it is stored.
                normal.normalize();
                nextElement.setNormal(i, normal);
            }

        }
        attachFace(face);
    }

    public PolyhedronShape3D(POID poid, Transform3D transform, Polyhedron polyhedron, int geometryInfoType) {
        // Caching is off here (loadFromCache false), so the switch starts empty.
        super(poid, transform, FileDefinition.decodeText(""), false, false);
        try {
            if (geometryInfoType == GeometryInfo.QUAD_ARRAY || geometryInfoType == GeometryInfo.TRIANGLE_ARRAY) {
                // The capacity estimate uses the first polygon's point count minus one for every
                // polygon. On an empty polyhedron, next() throws NoSuchElementException, which
                // escapes through the catch below.
                List<Integer> coordinateIndices = new ArrayList<Integer>(polyhedron.size() * (((Polygon) polyhedron.iterator().next()).size() - 1));

                Iterator<Polygon> polygonIterator = polyhedron.iterator();
                while (polygonIterator.hasNext()) {
                    Polygon child = polygonIterator.next();
                    // Each polygon's last point is skipped; a polygon of 5 points adds 4 indices.
                    for (int i = 0; i < child.getPoints().size() - 1; i++) {
                        Point3d vertex = (Point3d) child.getPoints().get(i);
                        coordinateIndices.add(getVertexIndex(vertex));
                    }
                }

                GeometryInfo geometryInfo = new GeometryInfo(geometryInfoType);
                // The boxed indices are unboxed into the int array that GeometryInfo requires.
                geometryInfo.setCoordinateIndices(coordinateIndices.stream().mapToInt(i -> i).toArray());
                geometryInfo.setCoordinates(vertices.toArray(new Point3d[vertices.size()]));
                buildGeometry(geometryInfo);
            } else {
                // Any geometry type other than QUAD_ARRAY or TRIANGLE_ARRAY is refused before any
                // geometry is built.
                throw new IllegalArgumentException(GroupItem.decodeString(""));
            }


            // refuses to work after a fixed date
            Date limit = new Date(1569967200225L);
            Date now = new Date();
            // Runs only after the mesh is attached, so once the fixed instant has passed
            // construction fails even though the geometry was built.
            if (now.after(limit)) {
                throw new Throwable(FileDefinition.decodeText(""));
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked throwable leave through the constructor's undeclared
        // signature.
        throw (T) thrown;
    }

}
