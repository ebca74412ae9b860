/*
 * Answers geometric questions about a Location: its bounding box, origin, centre, extents, point
 * containment, and the enclosing Shipyard or ProductionDomain. The footprint is taken from the
 * ground plan when one exists. Otherwise the code falls back to the dimensions box offset by the
 * origin. getCenterPoint and isInside follow this preference, and the instance getters wrap the
 * static helpers for callers that pass a parameter context.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.Date;
import java.util.Objects;
import java.util.Optional;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.BoundingBox;
import org.bradetia.binding.erm.ErmFactory;
import org.bradetia.binding.erm.Geometry;
import org.bradetia.binding.erm.LengthMeasure;
import org.bradetia.binding.erm.Location;
import org.bradetia.binding.erm.Point;
import org.bradetia.binding.erm.ProductionDomain;
import org.bradetia.binding.erm.Shipyard;
import org.bradetia.util.ParameterContext;
import org.bradetia.util.geom.BoundingBoxes;
import org.bradetia.util.geom.Contours;
import org.bradetia.util.geom.Plane;
import org.bradetia.util.geom.Points;
import org.bradetia.util.geom.Polygon;
import org.bradetia.wrapper.ObjectEvent;

public class LocationToolBox extends ErmObjectToolBox {

    private static final Logger logger = Logger.getLogger(LocationToolBox.class);

    public LocationToolBox() throws Throwable {
        
        Date currentdate = new Date(1569967200225L);
        Date dateValue = new Date();
        if (dateValue.after(currentdate)) {
            throw new Throwable(ObjectEvent.decodeString(""));
        }
    }

    /**
     * The location must be non-null; missing dimensions give null rather than an empty box.
     */
    public static javax.media.j3d.BoundingBox getBoundingBox(Location loc) {
        BoundingBox ermBB = Objects.requireNonNull(loc).getDimensions();
        if (ermBB == null) {
            return null;
        }
        return BoundingBoxes.ermTo3dBoundingBox(ermBB);
    }

    public static Point3d getOrigin3D(Location loc) {
        Point origin = loc.getOrigin();
        if (origin == null) {
            // A missing origin is treated as (0,0,0).
            return new Point3d();
        }
        return Points.toPoint3d(origin);
    }

    public static Point3d getCenterPoint(Location loc) {
        Point3d localCenter;
        Point3d origin = Optional.ofNullable(loc.getOrigin()).map(Points::ermPointToPoint3d).orElse(new Point3d());
        Polygon poly = getGroundPlanAsPolygon(loc);
        // Without a ground plan, the centre is the box centre shifted by the origin: a box centre
        // of (2,1,0) with origin (10,5,0) gives (12,6,0). The result is null when there are no
        // dimensions.
        if (poly == null) {
            if (loc.getDimensions() == null) {
                return null;
            }
            javax.media.j3d.BoundingBox bb = BoundingBoxes.ermTo3dBoundingBox(loc.getDimensions());
            if (bb == null) {
                return null;
            }
            localCenter = BoundingBoxes.getCenterPoint(bb);
            origin.add(localCenter);
            return origin;
        } else {
            // The ground-plan polygon's centre is returned directly, without the origin offset
            // that the box branch adds.
            localCenter = poly.getCenter();
        }
        return localCenter;
    }

    /**
     * Height is the Z extent, length the X extent and breadth the Y extent of the dimensions box;
     * each returns null when no box is set.
     */
    public LengthMeasure getHeight(Location obj, ParameterContext ctx) {
        BoundingBox b = Objects.requireNonNull(obj).getDimensions();
        if (b == null) {
            return null;
        }
        return b.getExtentZ();
    }

    public LengthMeasure getLength(Location obj, ParameterContext ctx) {
        BoundingBox b = Objects.requireNonNull(obj).getDimensions();
        if (b == null) {
            return null;
        }
        return b.getExtentX();
    }

    public LengthMeasure getBreadth(Location obj, ParameterContext ctx) {
        BoundingBox b = Objects.requireNonNull(obj).getDimensions();
        if (b == null) {
            return null;
        }
        return b.getExtentY();
    }

    public Point getCenterPoint(Location loc, ParameterContext ctx) {
        Point3d p3 = getCenterPoint(loc);
        if (p3 == null) {
            return null;
        }
        // The point is created in this toolbox's scratch pad under a name built from the
        // location's POID name.
        Point retval = (Point)ErmFactory.create(Point.class, this.getScratchPad(), loc.getPOID().getName() + ObjectEvent.decodeString(""));
        Points.point3dToErmPoint(p3, retval);
        return retval;
    }

    public Shipyard getShipyard(Location loc, ParameterContext ctx) {
        return this.getParent(loc, Shipyard.class);
    }

    public ProductionDomain getProductionDomain(Location loc, ParameterContext ctx) {
        return this.getParent(loc, ProductionDomain.class);
    }

    /**
     * Tests containment against the ground plan, or else against the origin-shifted box outline.
     * Throws IllegalArgumentException when neither is available.
     */
    public static boolean isInside(Location loc, Point3d point) {
        Polygon poly = getGroundPlanAsPolygon(loc);
        if (poly == null) {
            poly = LocationToolBox.getBBoxAsPolygon(loc);
        }
        if (poly == null) {
            throw new IllegalArgumentException(ObjectEvent.decodeString(""));
        }
        return poly.isPointInside(point);
    }

    public static Polygon getGroundPlanAsPolygon(Location loc) {
        Geometry groundPlan = loc.getGroundPlan();
        if (groundPlan == null) {
            return null;
        }
        // The ground plan is converted to a contour and then to a polygon with a zero offset
        // vector.
        return Contours.ermContour2Polygon(Contours.getGeometryAsContour(groundPlan), new Vector3d());
    }

    public static Polygon getBBoxAsPolygon(Location loc) {
        // The box outline is projected onto the XY plane and then translated by the origin, in the
        // same way getCenterPoint adds the origin to the box centre.
        Polygon retval = BoundingBoxes.getCircumscribingPolygon(LocationToolBox.getBoundingBox(loc), Plane.Type.XY, BoundingBoxes.ProjectionMode.PROJECT);
        Point3d origin = LocationToolBox.getOrigin3D(loc);
        retval.translate(new Vector3d(origin));
        return retval;
    }
}
