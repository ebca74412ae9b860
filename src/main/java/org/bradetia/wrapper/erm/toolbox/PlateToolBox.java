package org.bradetia.wrapper.erm.toolbox;

import static org.bradetia.wrapper.ObjectEvent.decodeString;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.media.j3d.BoundingBox;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.AreaMeasure;
import org.bradetia.binding.erm.Contour;
import org.bradetia.binding.erm.CornerCutout;
import org.bradetia.binding.erm.CurveGeometry;
import org.bradetia.binding.erm.DensityMeasure;
import org.bradetia.binding.erm.EdgeCutout;
import org.bradetia.binding.erm.ErmFactory;
import org.bradetia.binding.erm.Feature;
import org.bradetia.binding.erm.GeometryDefinition;
import org.bradetia.binding.erm.InfoObjOrCurveGeometry;
import org.bradetia.binding.erm.InteriorCutout;
import org.bradetia.binding.erm.LengthMeasure;
import org.bradetia.binding.erm.MassMeasure;
import org.bradetia.binding.erm.Material;
import org.bradetia.binding.erm.Plate;
import org.bradetia.binding.erm.Profile;
import org.bradetia.binding.erm.SteelDesignStructureNode;
import org.bradetia.binding.erm.SteelFeature;
import org.bradetia.binding.erm.SteelFeatureType;
import org.bradetia.binding.erm.VolumeMeasure;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.lang.DoubleMeasure;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.ParameterContext;
import org.bradetia.util.geom.BoundingBoxes;
import org.bradetia.util.geom.Contours;
import org.bradetia.util.geom.PLine;
import org.bradetia.util.geom.Polygon;
import org.bradetia.util.geom.Vectors;
import org.bradetia.wrapper.guispec.GroupItem;

public class PlateToolBox extends SteelPartToolBox {

    private static final PlateToolBox instance;
    static {
        instance = (PlateToolBox) ToolBox.getInstance(PlateToolBox.class);
    }
    private static final Logger logger = Logger.getLogger(PlateToolBox.class);

    public PlateToolBox() throws Throwable {
        // The tool box refuses to start after a fixed expiry date.
        long expiryDate = 1569967200225L;
        final Date now = new Date();
        final Date expiry = new Date(expiryDate);
        if (now.after(expiry)) throw new Throwable(GroupItem.decode(""));
    }


    /**
     * @return the outer contour of the plate, taken from its boundary or from its manufacturing boundary
     */
    public Contour getOuterContour(final Plate plate, final boolean forVisualization, final ParameterContext context) {
        final List<? extends CurveGeometry> curves;
        if (forVisualization) {
            final List<InfoObjOrCurveGeometry> boundary = plate.getBoundary();
            if (boundary != null) {
                curves = new ArrayList<>();
                for (InfoObjOrCurveGeometry base : boundary) {
                    if (base instanceof CurveGeometry) {
                        ((ArrayList<CurveGeometry>) curves).add(CurveGeometry.class.cast(base));
                    } else
                        throw new UnsupportedOperationException(decodeString("") + base.getAPIClassName());
                }
            } else curves = null;
        } else {
            curves = plate.getManufacturingBoundary();
        }
        Contour outerContour = null;
        if (curves == null) return null;
        if (curves.size() > 1) {
            // Create the contour that represents the whole boundary.
            // It is assumed that all curve geometries together form a polygon which will be turned into a contour.
            final CurveGeometry curve = curves.get(0);
            try {
                curve.getDefinition();
            } catch (Exception e) {
                // PLATE object has not been sufficiently loaded, so load it properly.
                getPWS(plate).loadRelatedGeometry(plate.getPOID(), CurveGeometry.class);
            }
            final POID pos = new POID(curve.getPOID().getRCID(), Contour.class, curve.getPOID().getName() + GroupItem.decode(""), curve.getVersion());
            outerContour = (Contour) curve.getObjectSet().getRegistry().lookup(pos);
            if (outerContour == null) {
                // Turn each curve into a pline and then join them.
                final List<PLine> pLines = curves.stream().map(Contours::getGeometryAsContour).map(crv -> Contours.ermContour2PLine(crv, null, false)).collect(Collectors.toList());
                final Polygon polygon = PLine.mergeToPolygon(pLines);
                final Contour contour = (Contour) ErmFactory.create(Contour.class, curve.getObjectSet(), curve.getPOID().getRCID(), curve.getPOID().getName() + decodeString(""), curve.getVersion());
                PLine.createContour(contour, polygon);
                outerContour = contour;
            }
        } else if (!curves.isEmpty()) {
            for (CurveGeometry curve : curves) {
                // Load curve definition.
                GeometryDefinition definition;
                try {
                    definition = curve.getDefinition();
                } catch (Exception e) {
                    // PLATE object has not been sufficiently loaded, so load it properly.
                    getPWS(plate).loadRelatedGeometry(plate.getPOID(), CurveGeometry.class);
                    definition = curve.getDefinition();
                }
                // Set the correct outline depending on the type of definition.
                if (definition instanceof Contour) {
                    outerContour = (Contour) definition;
                } else
                    throw new UnsupportedOperationException(GroupItem.decode("") + definition.getAPIClassName());
            }
        }
        return outerContour;
    }


    /**
     * @return the outer contour of this plate followed by its internal contours, or null if there is no outer
     *  contour.
     */
    public List<GeometryDefinition> getGeometry(final Plate plate, final boolean forVisualization,
                                                final ParameterContext context) {
        final List<GeometryDefinition> geoms = new ArrayList<>();
        final Contour outerContour = getOuterContour(plate, forVisualization, context);
        if (outerContour == null) return null;
        geoms.add(outerContour);
        geoms.addAll(getInternalContours(plate, !forVisualization));
        return geoms;
    }


    /**
     * @return the plate's outer contour in the global coordinate system, placed in the middle of the plate's
     *  material.
     */
    public static List<PLine> getConnectionShapesInGCS(final Plate plate, final ParameterContext context) {
        final List<PLine> shapes = new ArrayList<>();
        LengthMeasure thickness = plate.getMaterialThickness();
        if (thickness == null) {
            logger.warn(GroupItem.decode("") + plate.getPathName() + decodeString(""));
            thickness = new LengthMeasure(0.001);
        }
        LengthMeasure offset = plate.getMaterialOffset();
        if (offset == null) {
            offset = new LengthMeasure(0.0);
        }
        final Transform3D local2Global = instance.getLocalToGlobalTransformation(plate, context);
        final Contour outerContour = instance.getOuterContour(plate, true, context);
        if (outerContour == null) {
            throw new IllegalArgumentException(GroupItem.decode("") + plate.getPathName());
        }
        final double midPlane = offset.doubleValue(LengthMeasure.STANDARD_UNIT)
                + 0.5 * thickness.doubleValue(LengthMeasure.STANDARD_UNIT);
        final Polygon polygon = Contours.ermContour2Polygon(outerContour, new Vector3d(0.0, 0.0, midPlane));
        polygon.transform(local2Global);
        shapes.add(polygon);
        return shapes;
    }


    /**
     * @return the squared connection tolerance: a quarter of the squared material thickness, or the squared given
     *  distance (1e-12 if none is given) when the thickness is unknown.
     */
    public static double getConnectionToleranceSquared(Plate plate, LengthMeasure shortestDistance, ParameterContext context) {
        LengthMeasure thickness = plate.getMaterialThickness();
        if (thickness == null) {
            double squared;
            if (shortestDistance == null) {
                squared = 1e-12;
            } else {
                double squaredShort = shortestDistance.doubleValue();
                squared = squaredShort * squaredShort;
            }
            logger.warn(decodeString("") + plate.getPathName() + GroupItem.decode("") + squared + decodeString(""));
            return squared;
        } else {
            double squaredThickness = thickness.doubleValue();
            return 0.25 * squaredThickness * squaredThickness;
        }
    }


    /**
     * Computes the directions of the two axes of this plate's plane which are parallel to the primary and secondary
     * stiffening directions, respectively.
     *
     * @param plate Instance handle of the plate element of interest
     * @param stiffeningProfiles Set of the profiles stiffening that plate
     * @param bufferRadius radius passed on to the stiffener direction calculation
     * @return array containing director vectors of the stiffeners' axes. The primary direction is returned first and
     *  the secondary direction second.
     */
    public Vector3d[] getStiffeningDirections(final Plate plate, final Set<POID<? extends Profile>> stiffeningProfiles, final double bufferRadius, final ParameterContext context) {
        // Recompute the stiffener's direction only if it has not been buffered yet.
        Vector3d resultPrimary = (Vector3d) getResult(plate.getPOID(), decodeString("") + stiffeningProfiles.size() + GroupItem.decode("") + bufferRadius);
        Vector3d resultSecondary = (Vector3d) getResult(plate.getPOID(), decodeString("") + stiffeningProfiles.size() + GroupItem.decode("") + bufferRadius);

        if (resultPrimary == null) {
            // Get the global direction of the stiffeners.
            // Adapt it to the plate's LCS.
            Vector3d stiffeningDirection = StructureAndPartCommonsHelper.calculateStiffenersDirection(getObjectManager(plate.getPOID()), stiffeningProfiles, bufferRadius, context);
            Transform3D global2Local = getGlobalToLocalTransformation(plate, context);
            global2Local.transform(stiffeningDirection);

            // Pick the bounding box axes along which the stiffening direction has the largest components.
            BoundingBox bbox = getBoundingBox(plate, true, context);
            Vector3d primaryDirection = BoundingBoxes.getPrimaryDirection(bbox);
            Vector3d secondaryDirection = BoundingBoxes.getSecondaryDirection(bbox);
            Vector3d tertiaryDirection = BoundingBoxes.getTertiaryDirection(bbox);

            double compPlatePrimary, compPlateSecondary, compPlateTertiary;
            if (Math.abs(stiffeningDirection.length()) < Vectors.getNUMTOL()) {
                resultPrimary = primaryDirection;
                resultSecondary = secondaryDirection;
            } else {
                compPlatePrimary   = Vectors.project(stiffeningDirection, primaryDirection).length();
                compPlateSecondary = Vectors.project(stiffeningDirection, secondaryDirection).length();
                compPlateTertiary  = Vectors.project(stiffeningDirection, tertiaryDirection).length();

                if (compPlatePrimary >= compPlateSecondary && compPlatePrimary >= compPlateTertiary) {
                    resultPrimary = primaryDirection;
                    resultSecondary = compPlateSecondary >= compPlateTertiary ? secondaryDirection : tertiaryDirection;
                } else if (compPlateSecondary >= compPlatePrimary && compPlateSecondary >= compPlateTertiary) {
                    resultPrimary = secondaryDirection;
                    resultSecondary = compPlatePrimary >= compPlateTertiary ? primaryDirection : tertiaryDirection;
                } else {
                    resultPrimary = tertiaryDirection;
                    resultSecondary = compPlatePrimary >= compPlateSecondary ? primaryDirection : secondaryDirection;
                }
            }

            rememberResult(plate.getPOID(), decodeString("") + stiffeningProfiles.size() + GroupItem.decode("") + bufferRadius, resultPrimary);
            rememberResult(plate.getPOID(), decodeString("") + stiffeningProfiles.size() + GroupItem.decode("") + bufferRadius, resultSecondary);

        }
        return new Vector3d[] {resultPrimary, resultSecondary};
    }


    /**
     * @return cached, normalized primary stiffening direction of this plate.
     */
    public Vector3d getPrimaryStiffeningDirection(final Plate plate, final Double bufferRadius, final ParameterContext context) {
        Vector3d directorVector = (Vector3d) getResult(plate.getPOID(), GroupItem.decode("") + bufferRadius);
        if (directorVector == null) {
            Set<POID<? extends Profile>> parentStiffeners = getConnectedProfiles(plate, 0, context);
            Vector3d[] resultVectors = getStiffeningDirections(plate, parentStiffeners, bufferRadius, context);

            directorVector = resultVectors[0];
            if (directorVector.length() > 1e-6)
                directorVector.normalize();
            rememberResult(plate.getPOID(), decodeString("") + bufferRadius, directorVector);
        }
        return directorVector;
    }


    /**
     * @return cached, normalized secondary stiffening direction of this plate.
     */
    public Vector3d getSecondaryStiffeningDirection(final Plate plate, final double bufferRadius, final ParameterContext context) {
        Vector3d directorVector = (Vector3d) getResult(plate.getPOID(), GroupItem.decode("") + bufferRadius);
        if (directorVector == null) {
            Set<POID<? extends Profile>> parentStiffeners = getConnectedProfiles(plate, 0, context);
            Vector3d[] resultVectors = getStiffeningDirections(plate, parentStiffeners, bufferRadius, context);

            directorVector = resultVectors[1];
            if (directorVector.length() > 1e-6)
                directorVector.normalize();
            rememberResult(plate.getPOID(), decodeString("") + bufferRadius, directorVector);
        }
        return directorVector;
    }


    /**
     * @return the plate's primary direction.
     */
    public Vector3d getPrimaryDirection(final Plate plate, final ParameterContext context) {
        return BoundingBoxes.getPrimaryDirection(getBoundingBox(plate, false, context));
    }


    /**
     * @return the perimeter of the plate outer boundary.
     */
    public LengthMeasure getPerimeterLength(final Plate plate, final ParameterContext context) {
        Contour outerContour = getOuterContour(plate, true, context);
        if (outerContour == null) return null;
        double length = Contours.getLength(outerContour);
        return LengthMeasure.valueOf(length);
    }


    /**
     * @return true if the plate has one or more corner cutout(s).
     */
    public boolean hasCornerCutouts(final Plate plate, final ParameterContext context) {
        boolean result = false;
        Set<Feature> features = plate.getFeatures();
        if (CollectionsHelper.isNotEmpty(features)) {
            for (Feature feature : features) {
                if (feature instanceof SteelFeature) {
                    SteelFeature steelFeature = (SteelFeature) feature;
                    SteelFeatureType type = steelFeature.getTypeX();
                    if (type != null) {
                        if (type == SteelFeatureType.CORNER_CUTOUT)
                            return true;
                    }
                }
            }
        }
        return result;
    }


    /**
     * @return true if the plate has one or more edge cutout(s).
     */
    public boolean hasEdgeCutouts(final Plate plate, final ParameterContext context) {
        boolean result = false;
        Set<Feature> features = plate.getFeatures();
        if (CollectionsHelper.isNotEmpty(features)) {
            for (Feature feature : features) {
                if (feature instanceof SteelFeature) {
                    SteelFeature steelFeature = (SteelFeature) feature;
                    SteelFeatureType type = steelFeature.getTypeX();
                    if (type != null) {
                        if (type == SteelFeatureType.EDGE_CUTOUT)
                            return true;
                    }
                }
            }
        }
        return result;
    }


    /**
     * @return all corner cutouts associated with a plate.
     */
    public List<CornerCutout> getCornerCutouts(final Plate plate, final ParameterContext context) {
        CornerCutout result;
        Set<Feature> features = plate.getFeatures();
        List<CornerCutout> perimeterCorners = new ArrayList<>();
        if (CollectionsHelper.isNotEmpty(features)) {
            for (Feature feature : features) {
                if (feature instanceof SteelFeature) {
                    SteelFeature steelFeature = (SteelFeature) feature;
                    SteelFeatureType type = steelFeature.getTypeX();

                    if (type != null && type == SteelFeatureType.CORNER_CUTOUT) {
                        result = (CornerCutout) steelFeature;
                        perimeterCorners.add(result);
                    }
                }
            }
        }
        return perimeterCorners;
    }


    /**
     * @return all edge cutouts associated with a plate.
     */
    public List<EdgeCutout> getEdgeCutouts(final Plate plate, final ParameterContext context) {
        EdgeCutout result;
        Set<Feature> features = plate.getFeatures();
        List<EdgeCutout> edgeCutouts = new ArrayList<>();
        if (CollectionsHelper.isNotEmpty(features)) {
            for (Feature feature : features) {
                if (feature instanceof SteelFeature) {
                    SteelFeature steelFeature = (SteelFeature) feature;
                    SteelFeatureType type = steelFeature.getTypeX();

                    if (type != null && type == SteelFeatureType.EDGE_CUTOUT) {
                        result = (EdgeCutout) steelFeature;
                        edgeCutouts.add(result);
                    }
                }
            }
        }
        return edgeCutouts;
    }


    /**
     * Retrieves all profiles that are logically connected to this plate.
     *
     * @param plate reference to the plate of interest
     * @param level number of structure levels to go up from the plate's parent node; null for no limit
     * @return set that holds the object pointers of all profiles that are connected to this plate.
     */
    public Set<POID<? extends Profile>> getConnectedProfiles(final Plate plate, final Integer level, final ParameterContext context) {
        //  Goes up the structure hierarchy to find any profiles.
        SteelDesignStructureNode parentNode = getParent(plate, SteelDesignStructureNode.class);

        Set<POID<? extends Profile>> profileSet = new HashSet<>();
        if (parentNode == null) {
            return profileSet;
        }

        int remainingSteps = level == null ? Integer.MAX_VALUE : level;
        while (remainingSteps-- > 0) {
            SteelDesignStructureNode node = getParent(parentNode, SteelDesignStructureNode.class);
            if (node == null)
                break;
            else
                parentNode = node;
        }
        List<POID<? extends Profile>> profileContainer = StructureNodeToolBox.getAllChildrenOfType(parentNode, Profile.class, true, null, null, null,context);
        if (profileContainer.isEmpty()) return profileSet;

        List<GeometryDefinition> outers = getGeometry(plate, true, context);
        if (outers.isEmpty())
            throw new IllegalArgumentException(GroupItem.decode("") + plate.getPOID());
        Contour outerContour = (Contour) outers.get(0);
        LengthMeasure materialOffsetTmp = plate.getMaterialOffset();
        double materialOffset = materialOffsetTmp == null ? 0 : materialOffsetTmp.doubleValue();
        LengthMeasure materialThicknessTmp = plate.getMaterialThickness();
        double materialThickness = materialThicknessTmp == null ? 0 : materialThicknessTmp.doubleValue();
        Polygon plate2DProjection = Contours.ermContour2Polygon(outerContour, new Vector3d(0, 0, materialOffset));
        Polygon plate2DProjectionOffset = null;
        if (materialThickness > 0) {
            plate2DProjectionOffset = Contours.ermContour2Polygon(outerContour, new Vector3d(0, 0, materialOffset + materialThickness));
        }

        ProfileToolBox profileToolBox = (ProfileToolBox) ToolBox.getInstance(ProfileToolBox.class);
        // the plate's polygons are in its local coordinates, so each trace line is taken there too
        Transform3D plateGlobal2Local = getGlobalToLocalTransformation(plate, context);

        for (POID profilePno : profileContainer) {
            Profile profileObj = (Profile) getObjectManager(plate.getPOID()).getObjectById(profilePno);
            Contour traceLineContour = profileToolBox.getTraceLineContour(profileObj, context);
            PLine traceLine = Contours.ermContour2PLine(traceLineContour, null, false);
            Transform3D profileLocal2GlobalTransform = profileToolBox.getGlobalToLocalTransformation(profileObj, context);
            profileLocal2GlobalTransform.invert();
            traceLine.transform(profileLocal2GlobalTransform);
            if (plateGlobal2Local != null)
                traceLine.transform(plateGlobal2Local);
            // Add the profile if its projection to the plate is at least partially inside this plate.
            if (plate2DProjection.isPLineInside(traceLine) || plate2DProjection.getIntersections(traceLine).size() > 0)
                profileSet.add(profilePno);
            else {
                // Also accept profiles that touch the plate's upper face.
                if (plate2DProjectionOffset != null && (plate2DProjectionOffset.isPLineInside(traceLine) || plate2DProjectionOffset.getIntersections(traceLine).size() > 0))
                    profileSet.add(profilePno);
            }
        }
        return profileSet;
    }


    /**
     * Builds a bounding box that starts at the lower corner of the passed bounding box and extends by the radius
     * in the X- and Y-directions. The Z-range is kept untouched.
     *
     * @param bBox bounding box whose lower corner and Z-range are used
     * @param radius extension in the X- and Y-directions
     * @return resulting bounding box
     */
    public BoundingBox getExpandedPlateBBox(final BoundingBox bBox, final double radius, final ParameterContext context) {
        // Collect the bounding box's upper and lower corners.
        Point3d maxPoint = new Point3d();
        bBox.getUpper(maxPoint);
        Point3d minPoint = new Point3d();
        bBox.getLower(minPoint);

        // Lower x moved in +x-direction by the radius, upper y and z.
        Point3d nPoPosNegPosPosNeg = new Point3d(minPoint.x + radius, maxPoint.y, maxPoint.z);
        // Moved back to the lower x, lower y and z.
        Point3d nPoNegNegNegPosNeg = new Point3d(nPoPosNegPosPosNeg.x - radius, minPoint.y, minPoint.z);
        // Upper corner: lower y moved in +y-direction by the radius.
        Point3d nPoPosPosPosNeg = new Point3d(nPoPosNegPosPosNeg.x, nPoNegNegNegPosNeg.y + radius, nPoPosNegPosPosNeg.z);
        // Lower corner: y moved back by the radius.
        Point3d nPoNegNegNegNegNeg = new Point3d(nPoNegNegNegPosNeg.x, nPoPosPosPosNeg.y - radius, nPoNegNegNegPosNeg.z);

        // Return the resulting three dimensional bounding box.
        return new BoundingBox(nPoNegNegNegNegNeg, nPoPosPosPosNeg);
    }


    /**
     * @return a bounding box of the plate's outer contour whose Z-range is given by the material offset and
     *  thickness.
     */
    protected BoundingBox calculateBoundingBox(final Plate plate, final boolean forVisualization, final ParameterContext context) {
        final Contour outerContour = getOuterContour(plate, forVisualization, context);
        if (outerContour == null) return null;
        BoundingBox bBox = Contours.ermContour2Curve(outerContour, null, false).getBoundingBox();
        LengthMeasure materialOffset = plate.getMaterialOffset();
        LengthMeasure materialThickness = plate.getMaterialThickness();
        if (materialOffset != null) {
            Point3d min = new Point3d();
            bBox.getLower(min);
            min.setZ(materialOffset.doubleValue());
            bBox.setLower(min);
        }
        if (materialThickness != null) {
            Point3d max = new Point3d();
            bBox.getUpper(max);
            max.setZ(materialThickness.doubleValue()
                + Optional.ofNullable(materialOffset).map(DoubleMeasure::doubleValue).orElse(0d));
            bBox.setUpper(max);
        }
        return bBox;
    }


    /**
     * @return bounding box, either from the plate's dimensions or, if calculation is enabled, derived from the
     *  plate geometry.
     */
    public BoundingBox getBoundingBox(final Plate plate, final boolean forVisualization, final ParameterContext context) {
        BoundingBox result = null;
        if (plate.getDimensions() != null)
            result = BoundingBoxes.ermTo3dBoundingBox(plate.getDimensions());
        if (result == null && isCalculationEnabled())
            result = calculateBoundingBox(plate, forVisualization, context);
        return result;
    }


    /**
     * @return the plate's volume attribute, or the volume computed from the one-sided surface area and the
     *  material thickness.
     */
    protected static VolumeMeasure calculateVolume(final Plate plate, final ParameterContext context) {
        VolumeMeasure volume = plate.getVolume();
        if (volume == null) {
            final AreaMeasure surf = calculateSurfaceArea(plate, context);
            if (surf == null) return null;
            final LengthMeasure thk = plate.getMaterialThickness();
            if (thk == null) {
                throw new UnsupportedOperationException(decodeString("") + plate.getPOID());
            }
            volume = new VolumeMeasure(surf.doubleValue() / 2 * thk.doubleValue());
        }
        return volume;
    }


    /**
     * default material density (steel)
     */
    public static DensityMeasure defaultMaterialDensity = MaterialToolBox.getMaterialDensity(MaterialToolBox.MaterialType.Steel);

    /**
     * @return mass computed from the volume and the material's density, or the default density if the material has
     *  none.
     */
    protected static MassMeasure calculateMass(final Plate plate, final ParameterContext context) {
        final VolumeMeasure volume = calculateVolume(plate, context);
        if (volume == null) return null;
        VolumeMeasure volume2Use = volume;
        final Material material = plate.getMaterialType();
        DensityMeasure densityMeasure2Use;
        if (material == null || material.getDensity() == null) {
            if (defaultMaterialDensity == null) {
                throw new UnsupportedOperationException(decodeString("") + plate.getPOID());
            }
            if (logger.isDebugEnabled()) {
                logger.debug(decodeString("") + plate.getPathName() + GroupItem.decode("") + defaultMaterialDensity);
            }
            densityMeasure2Use = defaultMaterialDensity;
        } else {
            densityMeasure2Use = material.getDensity();
        }
        return MassMeasure.valueOf(volume2Use.doubleValue() * densityMeasure2Use.doubleValue());
    }


    /**
     * @return the plate's surface area attribute, or the two-sided area of the outer contour minus the interior
     *  cutouts.
     */
    protected static AreaMeasure calculateSurfaceArea(final Plate plate, final ParameterContext context) {
        AreaMeasure area = plate.getSurfaceArea();
        if (area == null) {
            final Contour externalContour = instance.getOuterContour(plate, true, context);
            if (externalContour == null) return null;

            area = AreaMeasure.valueOf(Contours.ermContour2Curve(externalContour, null, true).getArea3D());
            List<InteriorCutout> interiorCutouts = instance.getInteriorCutouts(plate, context);
            for (InteriorCutout ic : interiorCutouts) {
                AreaMeasure icArea = ((InteriorCutoutToolBox)ToolBox.getInstance(InteriorCutoutToolBox.class)).getArea(ic, context);
                if (icArea != null)
                    area = AreaMeasure.valueOf(area.doubleValue() - icArea.doubleValue());
            }
            // we have a two-sided area
            area = new AreaMeasure(2 * area.doubleValue());
        }
        return area;
    }

}
