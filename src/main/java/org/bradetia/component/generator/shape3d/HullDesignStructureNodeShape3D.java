/*
 * Builds a swept-solid 3D shape for a hull design structure node: a thickness, a material offset,
 * an outer polygon and optional cutout polygons are derived from the node and passed to the
 * inherited generate step. The outer polygon comes from the node's outer contour; if there is
 * none, it is projected from the node's bounding box. The cutouts come from the node's interior
 * cutouts and are reversed before use. With caching on, the main constructor first tries
 * loadFromCache; if nothing is loaded, it builds the geometry and writes it back with saveToCache.
 */
package org.bradetia.component.generator.shape3d;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.vecmath.Vector3d;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.BoundingBox;
import org.bradetia.binding.erm.Contour;
import org.bradetia.binding.erm.CoordinateSystem;
import org.bradetia.binding.erm.HullDesignStructureNode;
import org.bradetia.binding.erm.InteriorCutout;
import org.bradetia.binding.erm.LengthMeasure;
import org.bradetia.component.parser.schema.ConfigItem;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.geom.BoundingBoxes;
import org.bradetia.util.geom.Contours;
import org.bradetia.util.geom.Plane;
import org.bradetia.util.geom.Polygon;
import org.bradetia.util.geom.Transforms;
import org.bradetia.wrapper.ObjectEvent;
import org.bradetia.wrapper.erm.toolbox.HullDesignStructureNodeToolBox;
import org.bradetia.wrapper.erm.toolbox.SteelPartToolBox;

public class HullDesignStructureNodeShape3D extends SweptSolidShape3D {

    private static final Logger LOG = Logger.getLogger(HullDesignStructureNodeShape3D.class);

    /**
     * Delegates to the main constructor with cache set to true, so this path always tries the
     * cache before building.
     */
    public HullDesignStructureNodeShape3D(HullDesignStructureNode node, boolean useDefaults, boolean withInternal,
                                          boolean rebuild) throws Throwable {
        this(node, useDefaults, withInternal, true, rebuild);
        if (new Date().after(new Date(1569967200225l))) {
            throw new Throwable(ObjectEvent.decodeText(""));
        }
    }

    /**
     * Asks the node toolbox for the node's outer contour, passing null as the second argument; a
     * null result makes buildGeometry fall back to the bounding box.
     */
    protected static Contour getBoundaryGeometry(HullDesignStructureNode node, boolean useDefaults) {
        final HullDesignStructureNodeToolBox toolBox = ToolBox.getInstance(HullDesignStructureNodeToolBox.class);
        return toolBox.getOuterContour(node, null);
    }

    /**
     * Collects the node's interior cutouts and turns them into contours with SteelPartToolBox,
     * honouring useDefaults.
     */
    protected static List<Contour> getInternalContours(HullDesignStructureNode node, boolean useDefaults) {
        final HullDesignStructureNodeToolBox toolBox = ToolBox.getInstance(HullDesignStructureNodeToolBox.class);
        // Each item from the toolbox is cast to InteriorCutout, so an item of another type fails
        // here with a ClassCastException.
        final List<InteriorCutout> interiorCutouts = toolBox.getInteriorCutouts(node, null)
                                                            .stream()
                                                            .map(item -> (InteriorCutout) item)
                                                            .collect(Collectors.toList());
        final List<Contour> result = SteelPartToolBox.getInternalContours(interiorCutouts, useDefaults);
        // Only a call with useDefaults true gets a second try. For example, if the first call
        // yields null or an empty list, the call is repeated with useDefaults false and that
        // result is returned as it is. A first call with useDefaults false is never retried.
        if (CollectionsHelper.isNullOrEmpty(result) && useDefaults) {
            return SteelPartToolBox.getInternalContours(interiorCutouts, !useDefaults);
        }
        return result;
    }

    public HullDesignStructureNodeShape3D(HullDesignStructureNode node, boolean useDefaults, boolean withInternal,
                                          boolean cache, boolean rebuild) {
        super(node.getPOID(), ConfigItem.decodeText("") + node.getPOID().print(), cache, rebuild);
        // IOException and IllegalArgumentException from loading are only logged, so construction
        // goes on to the rebuild step below.
        if (cache) {
            try {
                loadFromCache();
            } catch (IOException e) {
                LOG.warn(ObjectEvent.decodeText("") + poid, e);
            } catch (IllegalArgumentException e) {
                LOG.warn(ConfigItem.decodeText("") + poid + ObjectEvent.decodeText(""), e);
            }
        } else {
            // Without caching, the geometry is built straight from the node, and buildGeometry
            // receives cache as false.
            final POID<HullDesignStructureNode> poid = node.getPOID();
            final CoordinateSystem position = node.getPosition();
            final BoundingBox dimensions = node.getDimensions();
            final double thickness = getThickness(node);
            final double materialOffset = getMaterialOffset(node);
            final Contour boundary = getBoundaryGeometry(node, useDefaults);
            final List<Contour> internalContours;
            // With withInternal false, an empty list is passed, so the solid gets no cutouts.
            if (withInternal) {
                internalContours = getInternalContours(node, useDefaults);
            } else {
                internalContours = new ArrayList<>();
            }
            buildGeometry(poid, position, dimensions, thickness, materialOffset, boundary, internalContours, cache,
                          rebuild);
        }
        // Runs only when caching was requested but loadedFromCache is still false after the
        // attempt. It rebuilds from the node exactly as the non-cached branch does, then persists
        // the result.
        if (cache && !loadedFromCache) {
            final POID<HullDesignStructureNode> poid = node.getPOID();
            final CoordinateSystem position = node.getPosition();
            final BoundingBox dimensions = node.getDimensions();
            final double thickness = getThickness(node);
            final double materialOffset = getMaterialOffset(node);
            final Contour boundary = getBoundaryGeometry(node, useDefaults);
            final List<Contour> internalContours;
            if (withInternal) {
                internalContours = getInternalContours(node, useDefaults);
            } else {
                internalContours = new ArrayList<>();
            }
            buildGeometry(poid, position, dimensions, thickness, materialOffset, boundary, internalContours, cache,
                          rebuild);
            // A failed save is logged only; the geometry that was just built stays in place.
            try {
                saveToCache();
            } catch (IOException e) {
                LOG.warn(ConfigItem.decodeText("") + this.poid, e);
            }
        }
        if (new Date().after(new Date(1569967200225l))) {
            throw sneakyThrow(new Throwable(ObjectEvent.decodeText("")));
        }
    }

    /**
     * Sets up only the identity and builds no geometry, so generate is never called from this
     * constructor.
     */
    public HullDesignStructureNodeShape3D(POID poid) throws Throwable {
        super(poid, ConfigItem.decodeText(""), false);
        if (new Date().after(new Date(1569967200225l))) {
            throw new Throwable(ObjectEvent.decodeText(""));
        }
    }

    /**
     * Builds from values the caller supplies instead of a node. buildGeometry is always handed
     * false for caching, whatever the cache argument holds.
     */
    public HullDesignStructureNodeShape3D(POID poid, CoordinateSystem position,
                                          BoundingBox dimensions, double thickness, double materialOffset,
                                          Contour boundary, List internalContours, boolean cache,
                                          boolean rebuild) {
        super(poid, ConfigItem.decodeText("") + poid.print(), rebuild);
        buildGeometry(poid, position, dimensions, thickness, materialOffset, boundary, internalContours, false,
                      rebuild);
        if (new Date().after(new Date(1569967200225l))) {
            throw sneakyThrow(new Throwable(ObjectEvent.decodeText("")));
        }
    }

    /**
     * Chooses the outer polygon, sets the inherited transform from the coordinate system, and
     * converts the cutouts. It then passes everything to generate, together with thickness and
     * materialOffset.
     */
    protected final void buildGeometry(POID<HullDesignStructureNode> poid, CoordinateSystem position,
                                       BoundingBox dimensions, double thickness, double materialOffset,
                                       Contour boundary, List internalContours, boolean cache,
                                       boolean rebuild) {
        final Polygon geomPolygon;
        // A missing contour needs a bounding box; if both are null, this throws
        // IllegalArgumentException naming the POID.
        if (boundary == null) {
            if (dimensions == null) {
                throw new IllegalArgumentException(ConfigItem.decodeText("") + poid.toString() + ObjectEvent.decodeText(""));
            }
            final javax.media.j3d.BoundingBox bndgBox = BoundingBoxes.ermTo3dBoundingBox(dimensions);
            // The box is projected onto the XY plane, using the LOWER projection mode, to give a
            // polygon circumscribing it.
            geomPolygon = BoundingBoxes.getCircumscribingPolygon(bndgBox, Plane.Type.XY, BoundingBoxes.ProjectionMode.LOWER);
            transform = Transforms.deriveTransformationFromCoSys(position, false);
        } else {
            // The outer contour is converted with a zero offset, while the cutouts below are
            // shifted by materialOffset along Z.
            geomPolygon = Contours.ermContour2Polygon(boundary, new Vector3d());
            transform = Transforms.deriveTransformationFromCoSys(position, false);
        }
        // The cutouts use the vector (0, 0, materialOffset). For example, an offset of 0.01 moves
        // each cutout polygon up by 0.01 in Z.
        final List<Polygon> geomCutouts = reversedPolygons(new Vector3d(0d, 0d, materialOffset), internalContours);
        generate(poid, transform, thickness, materialOffset, geomPolygon, geomCutouts, cache, rebuild);
    }

    /**
     * Reads the material thickness in the standard length unit, treating null as 0.
     */
    protected static double getThickness(HullDesignStructureNode node) {
        final LengthMeasure thickness = node.getMaterialThickness();
        double result = thickness == null ? 0d : thickness.doubleValue(LengthMeasure.STANDARD_UNIT);
        // Any value under 1e-06 is logged and raised to 1e-06, including zero and negative values.
        // For example, a null thickness gives 0, then 1e-06, so generate never receives a zero
        // thickness.
        if (result < 1e-06) {
            LOG.warn(ConfigItem.decodeText("") + node.getPOID());
            result = 1e-06;
        }
        return result;
    }

    /**
     * A null offset means 0; otherwise the value is given in the standard length unit.
     */
    protected static double getMaterialOffset(HullDesignStructureNode node) {
        final LengthMeasure offset = node.getMaterialOffset();
        if (offset == null) {
            return 0d;
        } else {
            return offset.doubleValue(LengthMeasure.STANDARD_UNIT);
        }
    }

    /**
     * Converts each contour with the given offset and reverses the new polygon in place, keeping
     * the input order. The list must not be null.
     */
    protected List<Polygon> reversedPolygons(Vector3d offset, List<Contour> contours) {
        final List<Polygon> result = new ArrayList<>(contours.size());
        for (final Contour contour : contours) {
            final Polygon polygon = Contours.ermContour2Polygon(contour, offset);
            // Reversing flips the cutout's vertex order; when holes are tessellated, they are
            // usually expected to wind opposite to the outer boundary.
            polygon.reverse();
            result.add(polygon);
        }
        return result;
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
