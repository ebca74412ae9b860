/*
 * Derives geometric and structural properties of product structure nodes: bounding boxes, length,
 * width and height, coordinate transformations, mean plate thickness and stiffener spacing,
 * stiffening directions, and groupings of plates with profiles into T-beams or panels. Size values
 * and bounding boxes run through CalcTx transactions that share one static calculation config. The
 * other derived values are memoized per node POID with getResult and rememberResult under string
 * keys. A computed bounding box is built from child nodes and parts in global coordinates and then
 * stored in the node's local frame, so getGlobalBoundingBox converts it back using the chain of
 * primary parents. Part geometry comes from the PartToolBox, PlateToolBox, ProfileToolBox and
 * SteelPartToolBox instances obtained through ToolBox.getInstance.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.media.j3d.BoundingBox;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.CalculatedProperties;
import org.bradetia.binding.erm.Contour;
import org.bradetia.binding.erm.CoordinateSystem;
import org.bradetia.binding.erm.LengthMeasure;
import org.bradetia.binding.erm.Part;
import org.bradetia.binding.erm.Plate;
import org.bradetia.binding.erm.PlateType;
import org.bradetia.binding.erm.ProductStructureNode;
import org.bradetia.binding.erm.Profile;
import org.bradetia.binding.erm.ProfileType;
import org.bradetia.binding.erm.SteelDesignStructureNode;
import org.bradetia.binding.erm.SteelPart;
import org.bradetia.binding.erm.StructureNode;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.objects.ProjectWorkingSet;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.ParameterContext;
import org.bradetia.util.geom.BoundingBoxes;
import org.bradetia.util.geom.Contours;
import org.bradetia.util.geom.PLine;
import org.bradetia.util.geom.Polygon;
import org.bradetia.util.geom.Transforms;
import org.bradetia.util.geom.Vectors;
import org.bradetia.wrapper.tasks.PersistentCacheable;

/**
 * Child lookup (getAllChildrenOfType), object-manager access, the calculation mode and the
 * per-POID result memo come from the superclass chain; the only field declared here is static.
 */
public class ProductStructureNodeToolBox extends StructureNodeToolBox {

    private final static Logger log = Logger.getLogger(ProductStructureNodeToolBox.class);

    /**
     * Selects which parts feed a bounding box: calculateBBox filters parts by name suffix for
     * portside, starboardside and center, and takes every part for all.
     */
    public enum Side {
        portside, starboardside, center, all
    }

    /**
     * Keys of the CalcTx-managed values; each getter passes its own key, so results are stored and
     * looked up per key.
     */
    public enum CalculatedProductStructureNodePropertyKeys {
        length, width, height, boundingBox
    }

    /**
     * Registers the four keys with the calculation framework: length, width and height are bound
     * to ProductStructureNode directly, and boundingBox through an accessor obtained from
     * CalculatedPropertiesToolBox for a BoundingBox-typed value.
     */
    public static class ProductStructureNodeCalcConfig extends CalculationMethodsConfig<CalculatedProductStructureNodePropertyKeys> {
        public ProductStructureNodeCalcConfig() {
            super(CalculatedProductStructureNodePropertyKeys.class);
            add(CalculatedProductStructureNodePropertyKeys.length, ProductStructureNode.class, null);
            add(CalculatedProductStructureNodePropertyKeys.width, ProductStructureNode.class, null);
            add(CalculatedProductStructureNodePropertyKeys.height, ProductStructureNode.class, null);
            add(CalculatedPropertiesToolBox.getAccessorFor(ProductStructureNode.class,
                    CalculatedProductStructureNodePropertyKeys.boundingBox, BoundingBox.class), true, null);
        }
    }

    /**
     * One shared config instance, built at class load and used by every CalcTx created in this
     * class.
     */
    private static final ProductStructureNodeCalcConfig psnCalcConfig = new ProductStructureNodeCalcConfig();

    /**
     * Length is the extent along the primary direction of the node's global as-designed bounding
     * box. The computation is wrapped in a CalcTx under the length key, and a failed transaction
     * becomes an IllegalStateException carrying its error, so callers get a value, null when there
     * is no bounding box, or an exception.
     */
    @PersistentCacheable
    public LengthMeasure getLength(final ProductStructureNode psn, final ParameterContext context) {
        CalcTx<LengthMeasure, CalculatedProperties> cTx = CalcTx.newCalcTx(psnCalcConfig, psn, CalculatedProductStructureNodePropertyKeys.length,
                (cp) -> getSizeExtentValue(cp, psn, Vectors.Coordinate.X, context));
        cTx.execute();
        if (cTx.hasFailed())
            throw new IllegalStateException(cTx.getError());
        return cTx.getResult();
    }

    /**
     * Same scheme as getLength, using the secondary bounding box direction under the width key.
     */
    @PersistentCacheable
    public LengthMeasure getWidth(final ProductStructureNode psn, final ParameterContext context) {
        CalcTx<LengthMeasure, CalculatedProperties> cTx = CalcTx.newCalcTx(psnCalcConfig, psn, CalculatedProductStructureNodePropertyKeys.width,
                (cp) -> getSizeExtentValue(cp, psn, Vectors.Coordinate.Y, context));
        cTx.execute();
        if (cTx.hasFailed())
            throw new IllegalStateException(cTx.getError());
        return cTx.getResult();
    }

    /**
     * Same scheme as getLength, using the tertiary bounding box direction under the height key.
     */
    @PersistentCacheable
    public LengthMeasure getHeight(final ProductStructureNode psn, final ParameterContext context) {
        CalcTx<LengthMeasure, CalculatedProperties> cTx = CalcTx.newCalcTx(psnCalcConfig, psn, CalculatedProductStructureNodePropertyKeys.height,
                (cp) -> getSizeExtentValue(cp, psn, Vectors.Coordinate.Z, context));
        cTx.execute();
        if (cTx.hasFailed())
            throw new IllegalStateException(cTx.getError());
        return cTx.getResult();
    }

    /**
     * Maps X to the primary, Y to the secondary and any other coordinate to the tertiary bounding
     * box direction, then returns that vector's length. The box is always taken as designed and
     * for all sides, whatever the caller passes, and a null box gives a null measure. Example: a
     * box whose primary direction vector has length 12.5 yields a LengthMeasure of 12.5 for X.
     */
    private LengthMeasure getSizeExtentValue(CalculatedProperties cp, final ProductStructureNode psn, final Vectors.Coordinate coordinate,
                                             final ParameterContext param) {

        BoundingBox bBox = this.getGlobalBoundingBox(psn, true, param);
        if (bBox == null) {
            return null;
        }
        final double value;

        if (Vectors.Coordinate.X == coordinate) {
            value = BoundingBoxes.getPrimaryDirection(bBox).length();
        } else if (Vectors.Coordinate.Y == coordinate) {
            value = BoundingBoxes.getSecondaryDirection(bBox).length();
        } else {
            value = BoundingBoxes.getTertiaryDirection(bBox).length();
        }
        return LengthMeasure.valueOf(value);
    }

    /**
     * Convenience overload that takes parts from every side.
     */
    public BoundingBox getBoundingBox(final ProductStructureNode structureNode, final boolean asDesigned,
                                      final ParameterContext context) {
        return this.getBoundingBox(structureNode, asDesigned, Side.all, context);
    }


    /**
     * Picks the source by the toolbox's calculation mode. useCalcValue computes the box.
     * useStoredEstimatedValue converts the stored dimensions and yields null if none are stored.
     * estOverrideCalc prefers the stored dimensions and computes only when they are absent. A null
     * mode or doNotCalculate yields null, and any other mode computes. A computed box is in the
     * node's local frame.
     */
    public BoundingBox getBoundingBox(final ProductStructureNode psn, final boolean asDesigned,
                                      final Side side, final ParameterContext context) {
        final ValueCalculationMode calculationMode = this.getCalculationMode();
        if (calculationMode == ValueCalculationMode.useCalcValue) {
            return getBoundingBoxCalculated(psn, asDesigned, side, context);
        }
        if (calculationMode == ValueCalculationMode.useStoredEstimatedValue) {
            return Optional.ofNullable(psn.getDimensions())
                    .map(BoundingBoxes::ermTo3dBoundingBox)
                    .orElse(null);
        }
        if (calculationMode == ValueCalculationMode.estOverrideCalc) {
            BoundingBox estimatedBBox = Optional.ofNullable(psn.getDimensions())
                    .map(BoundingBoxes::ermTo3dBoundingBox)
                    .orElse(null);
            return estimatedBBox == null ? getBoundingBoxCalculated(psn, asDesigned, side, context) : estimatedBBox;
        }
        if (calculationMode == null || calculationMode == ValueCalculationMode.doNotCalculate) {
            return null;
        }
        return getBoundingBoxCalculated(psn, asDesigned, side, context);
    }

    /**
     * Runs calculateBBox inside a CalcTx under the boundingBox key and rethrows a failure as
     * IllegalStateException. The transaction key is only the boundingBox key; asDesigned and side
     * reach the computation only through the lambda.
     */
    public BoundingBox getBoundingBoxCalculated(final ProductStructureNode psn,
                                                final boolean asDesigned, final Side side, final ParameterContext context) {
        CalcTx<BoundingBox, CalculatedProperties> cTx = CalcTx.newCalcTx(psnCalcConfig, psn, CalculatedProductStructureNodePropertyKeys.boundingBox,
                (cp) -> calculateBBox(cp, psn, asDesigned, side, context));
        cTx.execute();
        if (cTx.hasFailed())
            throw new IllegalStateException(cTx.getError());
        return cTx.getResult();
    }

    /**
     * Builds the union in global coordinates and stores it in local ones. It first combines the
     * global boxes of child nodes, then the combined global box of the parts chosen by side. The
     * resulting copy is then moved into the local frame with getGlobalToLocalTransformation. Child
     * boxes are obtained through getGlobalBoundingBox, which reaches this method again for each
     * child.
     */
    private BoundingBox calculateBBox(CalculatedProperties cp, final ProductStructureNode psn,
                                      final boolean asDesigned, final Side side, final ParameterContext context) {
        // Casting null to BoundingBox selects the Java 3D constructor taking a Bounds, which
        // creates an empty box for null; combining into an empty box adopts the other box.
        final BoundingBox globalBBox = new BoundingBox((BoundingBox) null);

        // The node's own POID type is passed to getAllChildrenOfType, so only children of the same
        // concrete class as this node count as substructures.
        @SuppressWarnings("unchecked")
        Class<? extends ProductStructureNode> type = (Class<? extends ProductStructureNode>)
                psn.getPOID().getType();
        List<? extends POID<? extends ProductStructureNode>> subStructPOIDs = getAllChildrenOfType(psn, type, false, null, null, null, context);

        for (POID<? extends ProductStructureNode> poid : subStructPOIDs) {
            final BoundingBox globalBBoxOfSubStruct = this.getGlobalBoundingBox(getObjectManager(poid).getObjectById(poid), asDesigned, side, context);
            globalBBox.combine(globalBBoxOfSubStruct);
        }

        List<POID<? extends Part>> partPOIDs = getAllChildrenOfType(psn, Part.class, false, null, null, null, context);

        final BoundingBox globalBoundingBoxOfParts;
        switch (side) {
            case all:
                globalBoundingBoxOfParts = getGlobalBoundingBox(partPOIDs, asDesigned, context);
                break;
            case portside:
                // The pattern needs at least one leading character, then a final P or p whose
                // preceding character is not S or s. A name such as "B12P" qualifies; one ending
                // in "SP" does not.
                Set<POID<? extends Part>> portsideParts =
                        StructureAndPartCommonsHelper.selectPartsByPattern(partPOIDs, ".+[^Ss][Pp]$", context);
                globalBoundingBoxOfParts = getGlobalBoundingBox(portsideParts, asDesigned, context);
                break;
            case starboardside:
                // Names ending in S or s, such as "B12S". A name ending in "SP" ends in P and is
                // not matched here.
                Set<POID<? extends Part>> starboardsideParts =
                        StructureAndPartCommonsHelper.selectPartsByPattern(partPOIDs, ".+[Ss]$", context);
                globalBoundingBoxOfParts = getGlobalBoundingBox(starboardsideParts, asDesigned, context);
                break;
            case center:
                // Names ending in SP or sp, or in any character other than S, P, s or p, so
                // "B12SP" and "B12" are center while "B12P" and "B12S" are not. Mixed-case endings
                // such as "sP" match none of the three side patterns.
                Set<POID<? extends Part>> centerParts =
                        StructureAndPartCommonsHelper.selectPartsByPattern(partPOIDs, ".+(SP|sp|[^SPsp])$", context);
                globalBoundingBoxOfParts = getGlobalBoundingBox(centerParts, asDesigned, context);
                break;
            default:
                throw new IllegalArgumentException("unknown side definition " + side);
        }

        // The parts box goes into the same accumulator as the substructures; an empty parts box
        // leaves it unchanged.
        globalBBox.combine(globalBoundingBoxOfParts);

        // The copy lets the transform below work on a fresh box rather than on the accumulator.
        final BoundingBox bbox = new BoundingBox(globalBBox);

        // transformation to local
        Transform3D inverseTf = getGlobalToLocalTransformation(psn, context);
        // With no positioned node in the primary-parent chain the transformation is null and the
        // global box is returned unchanged, meaning the global and local frames coincide.
        if (inverseTf != null) {
            bbox.transform(inverseTf);
        }
        return bbox;
    }

    /**
     * Composes the placement of every ProductStructureNode up the primary-parent chain. Recursion
     * stops at the first parent that is not a ProductStructureNode. Transform3D.mul multiplies on
     * the right, so the result is parent × own: a local point is placed by this node's coordinate
     * system first and then by each ancestor's. Callers treat a null result as identity.
     */
    public Transform3D getLocalToGlobalTransformation(final ProductStructureNode psn, final ParameterContext context) {
        Objects.requireNonNull(psn, "psn");

        Transform3D parentTF = null;
        StructureNode primaryParent = InformationObjectToolBox.getPrimaryParent(psn);
        if (primaryParent instanceof ProductStructureNode) {
            parentTF = getLocalToGlobalTransformation((ProductStructureNode) primaryParent, context);
        }
        CoordinateSystem cosys = psn.getPosition();
        // A node without a position passes its parent's composed transform through, so it shares
        // the parent's frame; this is null when no ancestor is positioned either.
        if (cosys == null) {
            if (log.isDebugEnabled()) {
                log.debug("no position set for " + psn.getAPIClass().getSimpleName() + " " + psn.getPathName());
            }
            return parentTF;
        }
        Transform3D localToGblTF = Transforms.deriveTransformationFromCoSys(cosys, false);
        if (parentTF != null) {
            parentTF.mul(localToGblTF);
            localToGblTF = parentTF;
        }
        return localToGblTF;
    }

    /**
     * Inverse of getLocalToGlobalTransformation. Each node contributes the inverse of its
     * coordinate system, and gblToLocalTF.mul(parentTF) gives own⁻¹ × parent⁻¹, which equals
     * (parent × own)⁻¹. A global point is therefore brought into the ancestors' frame first and
     * then into this node's. Missing positions are skipped as in the forward method.
     */
    public Transform3D getGlobalToLocalTransformation(final ProductStructureNode psn, final ParameterContext context) {
        Objects.requireNonNull(psn, "psn");

        Transform3D parentTF = null;
        StructureNode primaryParent = InformationObjectToolBox.getPrimaryParent(psn);
        if (primaryParent instanceof ProductStructureNode) {
            parentTF = getGlobalToLocalTransformation((ProductStructureNode) primaryParent, context);
        }
        CoordinateSystem cosys = psn.getPosition();
        if (cosys == null) {
            if (log.isDebugEnabled()) {
                log.debug("no position set for " + psn.getAPIClass().getSimpleName() + " " + psn.getPathName());
            }
            return parentTF;
        }
        Transform3D gblToLocalTF = Transforms.deriveInverseTransformationFromCoSys(cosys, false);
        // Without a positioned ancestor, the node's own inverse is used alone.
        if (parentTF != null) {
            gblToLocalTF.mul(parentTF);
        }
        return gblToLocalTF;
    }

    /**
     * Overload covering all sides.
     */
    public BoundingBox getGlobalBoundingBox(final ProductStructureNode structureNode,
                                            final boolean asDesigned, final ParameterContext context) {
        return getGlobalBoundingBox(structureNode, asDesigned, Side.all, context);
    }

    /**
     * Gets the node's local box through getBoundingBox, so the calculation mode applies, and
     * places it in global coordinates. The box returned by getBoundingBox is transformed in place
     * and then returned.
     */
    public BoundingBox getGlobalBoundingBox(final ProductStructureNode structureNode,
                                            final boolean asDesigned, final Side side, final ParameterContext context) {
        final BoundingBox localBBox = getBoundingBox(structureNode, asDesigned, side, context);
        if (localBBox == null) {
            return null;
        }
        // With no positioned node in the chain the transform is null and the box keeps its
        // coordinates.
        final Transform3D transf = getLocalToGlobalTransformation(structureNode, context);
        if (transf != null)
            localBBox.transform(transf);
        return localBBox;
    }

    /**
     * Unions the global boxes of the given parts, plates in a first pass and all other parts in a
     * second, each box coming from PartToolBox. Size checking is off, so the pass order does not
     * change the union. An empty collection yields an empty box rather than null.
     */
    private BoundingBox getGlobalBoundingBox(final Collection<POID<? extends Part>> poids, final boolean asDesigned, final ParameterContext context) {
        final BoundingBox bbox = new BoundingBox((BoundingBox) null);
        for (POID<? extends Part> poid : poids) {
            if (poid.isA(Plate.class)) {
                Part part = getObjectManager(poid).getObjectById(poid);
                BoundingBox bb = ToolBox.getInstance(PartToolBox.class).getGlobalBoundingBox(part, asDesigned, context);
                if (log.isDebugEnabled())
                    log.debug("adding BBox for " + poid + ": " + bb);
                mergeBBox(bbox, bb, false);
            }
        }
        for (POID<? extends Part> poid : poids) {
            if (!poid.isA(Plate.class)) {
                Part part = getObjectManager(poid).getObjectById(poid);
                BoundingBox bb = ToolBox.getInstance(PartToolBox.class).getGlobalBoundingBox(part, asDesigned, context);
                if (log.isDebugEnabled())
                    log.debug("adding BBox for " + poid + ": " + bb);
                mergeBBox(bbox, bb, false);
            }
        }
        return bbox;
    }

    /**
     * Combines itemBBox into totalBBox in place. With checkSize set and a non-empty total, it
     * first snapshots the box and its diagonal, and rolls back if the combined diagonal exceeds
     * three times the old one. Example: a total with diagonal 10 that grows to 31 is restored,
     * while one growing to 30 is kept. An empty total skips the check, so the first item is always
     * accepted.
     */
    private void mergeBBox(BoundingBox totalBBox, BoundingBox itemBBox, boolean checkSize) {
        Vector3d diagonal = null;
        BoundingBox backupBBox = null;
        if (checkSize && !totalBBox.isEmpty()) {
            backupBBox = new BoundingBox(totalBBox);
            diagonal = BoundingBoxes.getDiagonal(totalBBox);
        }
        totalBBox.combine(itemBBox);
        if (checkSize && diagonal != null) {
            Vector3d newDiagonal = BoundingBoxes.getDiagonal(totalBBox);
            if (newDiagonal.length() > diagonal.length() * 3d) {
                totalBBox.set(backupBBox);
                log.warn("bbox volume growing by more than 300%, ignored");
            }
        }
        log.debug("combined BBox: " + totalBBox);
    }

    /**
     * Builds the global box of the given parts and moves it into the node's local frame;
     * getBoundaryParts calls it with the node's plates.
     */
    private BoundingBox getBoundingBox(final ProductStructureNode psn, final Collection<POID<? extends Part>> poids, final boolean asDesigned, final ParameterContext context) {
        final BoundingBox bbox = getGlobalBoundingBox(poids, asDesigned, context);
        if (bbox == null) {
            log.warn("no parts contained in " + psn.getAPIClass().getSimpleName() +
                    " " + psn.getPOID().getName() + ", cannot determine BoundingBox");
        } else {
            Transform3D inverseTf = getGlobalToLocalTransformation(psn, context);
            if (inverseTf != null)
                bbox.transform(inverseTf);
        }
        return bbox;
    }

    /**
     * Collects parts at one face of the node's box. That box comes from the plates only.
     * BoundingBoxes.getFaceVolume builds one face volume from it with epsilon and a second with
     * -0.3. A plate counts when its global box intersects the epsilon volume. Profiles are judged
     * by the lower and upper corners of their global boxes, as below.
     */
    public List<POID<? extends Part>> getBoundaryParts(final ProductStructureNode psn, BoundingBoxes.Face face,
                                                       final double epsilon, final boolean asDesigned,
                                                       final ParameterContext context) {
        List<POID<? extends Part>> boundaryPartPOIDs = new ArrayList<POID<? extends Part>>();

        List<? extends POID<? extends Plate>> platePOIDs = getAllChildrenOfType(psn, Plate.class,
                true, null, null,
                null, context);

        List<? extends POID<? extends Profile>> profiles = getAllChildrenOfType(psn, Profile.class,
                true, null, null, null, context);

        // Only plates define the reference box; profiles do not contribute to it.
        BoundingBox bbox = getBoundingBox(
                psn,
                new ArrayList<>(platePOIDs),
                asDesigned,
                context);

        BoundingBox boundingFaceVolume = BoundingBoxes.getFaceVolume(bbox, face, epsilon);
        // This second volume, made with -0.3 in place of epsilon, is consulted only for profiles
        // with neither corner in the epsilon volume.
        BoundingBox boundingFaceVolumeExtended = BoundingBoxes.getFaceVolume(bbox, face, -0.3);

        for (POID<? extends Part> platePOID : platePOIDs) {
            Plate plate = getObjectManager(platePOID).getObjectById(platePOID);
            BoundingBox plateBbox = ToolBox.getInstance(PartToolBox.class).getGlobalBoundingBox(plate, asDesigned, context);

            if (boundingFaceVolume.intersect(plateBbox)) {
                boundaryPartPOIDs.add(platePOID);
            }
        }

        for (POID<? extends Profile> profilePOID : profiles) {
            final Profile profile = getObjectManager(profilePOID).getObjectById(profilePOID);
            final BoundingBox profileBbox = ToolBox.getInstance(PartToolBox.class).getGlobalBoundingBox(profile, asDesigned, context);
            Point3d min = new Point3d();
            Point3d max = new Point3d();
            profileBbox.getLower(min);
            profileBbox.getUpper(max);

            // Both corners inside the epsilon volume: the profile is skipped. Neither corner
            // inside: it counts only if a corner lies in the -0.3 volume. Exactly one corner
            // inside: it counts, because its box spans the boundary of the epsilon volume.
            if (boundingFaceVolume.intersect(min) && boundingFaceVolume.intersect(max)) {
                // profiles lying completely within the face volume are not boundary parts
            } else if (!boundingFaceVolume.intersect(min) && !boundingFaceVolume.intersect(max)) {
                if (boundingFaceVolumeExtended.intersect(min) || boundingFaceVolumeExtended.intersect(max)) {
                    boundaryPartPOIDs.add(profilePOID);
                }
            } else {
                boundaryPartPOIDs.add(profilePOID);
            }

        }

        return boundaryPartPOIDs;
    }

    /**
     * Bestimmt alle Platten unterhalb meiner Strukturknote(n) und berechnet davon die mittlere
     * Dicke.
     */
    public LengthMeasure getMeanThickness(final StructureNode structureNode, final ParameterContext context) {
        // Memoized per POID under "meanThickness". Bracket and clip plates, and plates without a
        // thickness, lower the divisor instead of adding to the sum. Example: plates of 10 and 12
        // plus a bracket plate of 20 give (10 + 12) / 2 = 11. If no plates exist or all are
        // excluded, count is 0, the division is skipped, and 0 is returned and stored.
        LengthMeasure meanThickness = (LengthMeasure) getResult(structureNode.getPOID(), "meanThickness");
        if (meanThickness == null) {
            double tmpMeanThickness = 0;
            List<? extends POID<? extends Plate>> plates = this.getAllChildrenOfType(
                    structureNode, Plate.class, true, null,
                    null, null, context);
            int count = plates.size();
            for (POID<? extends Plate> platePOID : plates) {
                Plate plate = getObjectManager(platePOID).getObjectById(platePOID, false);
                if (plate.getMaterialThickness() == null) {
                    log.error("getMeanThickness: Plate " + platePOID +
                            " has no material thickness defined and will be ignored");

                    count--;
                    continue;
                }

                if (!plate.getTypeX().equals(PlateType.BRACKET_PLATE) &&
                        !plate.getTypeX().equals(PlateType.CLIP_PLATE)) {
                    tmpMeanThickness += plate.getMaterialThickness().doubleValue();
                } else {
                    count--;
                }
            }
            if (count != 0) {
                tmpMeanThickness /= count;
            }

            meanThickness = LengthMeasure.valueOf(tmpMeanThickness);
            rememberResult(structureNode.getPOID(), "meanThickness", meanThickness);
        }
        return meanThickness;
    }

    /**
     * Memoized per POID under "meanStiffenerSpacing"; minLength is passed to getAllChildrenOfType
     * as a length filter. Each profile, in list order, is removed and its smallest spacing to the
     * profiles still in the list is added. n profiles therefore give n − 1 terms, and the sum is
     * divided by n − 1. Example with spacings taken as distances between profiles at 0, 600 and
     * 1300: 600 + 700 = 1300, divided by 2 gives 650. Fewer than two profiles leave the value
     * null.
     */
    public LengthMeasure getMeanStiffenerSpacing(final StructureNode structureNode, final Double minLength, final ParameterContext context) {
        LengthMeasure meanStiffenerSpacing = (LengthMeasure) getResult(structureNode.getPOID(), "meanStiffenerSpacing");
        if (meanStiffenerSpacing == null) {
            final List<? extends POID<? extends Profile>> profilePOIDs = this.getAllChildrenOfType(
                    structureNode, Profile.class, true, null,
                    minLength,
                    null,
                    context);
            double tmpMeanStiffenerSpacing = 0.0;
            if (profilePOIDs.size() > 1) {
                final int pairCount = profilePOIDs.size() - 1;
                ProfileToolBox profileToolBox = ToolBox.getInstance(ProfileToolBox.class);

                // nearest spacing of each profile to the remaining ones
                final Iterator<? extends POID<? extends Profile>> profilePOIDIter = profilePOIDs.iterator();
                while (profilePOIDIter.hasNext()) {
                    final POID<? extends Profile> firstProfilePOID = profilePOIDIter.next();
                    Profile firstProfile = getObjectManager(firstProfilePOID).getObjectById(firstProfilePOID);
                    // Removing through the iterator shrinks the list returned by
                    // getAllChildrenOfType, so the inner loop only sees later profiles and each
                    // pair is examined once.
                    profilePOIDIter.remove();
                    // Once the last profile is removed there is nothing left to compare with;
                    // breaking here keeps the number of terms at n − 1.
                    if (profilePOIDs.isEmpty()) {
                        break;
                    }
                    double minSpacing = Double.MAX_VALUE;
                    for (POID<? extends Profile> secondProfilePOID : profilePOIDs) {
                        minSpacing = Math.min(minSpacing,
                                profileToolBox.getMeanSpacing(firstProfile, secondProfilePOID, context).doubleValue());
                    }
                    tmpMeanStiffenerSpacing += minSpacing;
                }
                tmpMeanStiffenerSpacing /= pairCount;
                meanStiffenerSpacing = LengthMeasure.valueOf(tmpMeanStiffenerSpacing);
            }
            rememberResult(structureNode.getPOID(), "meanStiffenerSpacing", meanStiffenerSpacing);
        }
        return meanStiffenerSpacing;
    }

    /**
     * Memoized per POID and minLength under a "primaryStiffeningDir.all." key. It uses the
     * profiles passing the minLength filter and takes the first element returned by
     * getStiffeningDirections. That element is normalized unless its length is at most 1.0E-6, so
     * a zero vector stays zero.
     */
    public Vector3d getPrimaryStiffeningDirection(final ProductStructureNode psn, final Double minLength,
                                                  final ParameterContext context) {
        Vector3d primaryDir = (Vector3d) getResult(psn.getPOID(), "primaryStiffeningDir.all." + minLength);

        if (primaryDir == null) {
            List<? extends POID<? extends Profile>> profilePOIDs =
                    getAllChildrenOfType(psn, Profile.class, true, null,
                            minLength,
                            null, context);

            primaryDir = getStiffeningDirections(psn, new HashSet<POID<? extends Profile>>(profilePOIDs),
                    minLength, context)[0];
            if (primaryDir.length() > 1.0E-6) {
                primaryDir.normalize();
            }
            rememberResult(psn.getPOID(), "primaryStiffeningDir.all." + minLength, primaryDir);
        }

        return primaryDir;
    }

    /**
     * Same scheme for the secondary direction under a "secondaryStiffeningDir.all." key. Here the
     * profile query passes null as the length filter, and minLength reaches only
     * getStiffeningDirections and the key.
     */
    public Vector3d getSecondaryStiffeningDirection(final ProductStructureNode psn,
                                                    final double minLength, final ParameterContext context) {
        Vector3d secondaryDir = (Vector3d) getResult(psn.getPOID(), "secondaryStiffeningDir.all." + minLength);
        if (secondaryDir == null) {
            List<? extends POID<? extends Profile>> profilePOIDs =
                    getAllChildrenOfType(psn, Profile.class, true, null,
                            null,
                            null, context);

            secondaryDir = getStiffeningDirections(psn, new HashSet<POID<? extends Profile>>(profilePOIDs),
                    minLength, context)[1];

            if (secondaryDir.length() > 1.0E-6) {
                secondaryDir.normalize();
            }
            rememberResult(psn.getPOID(), "secondaryStiffeningDir.all." + minLength, secondaryDir);
        }

        return secondaryDir;
    }

    /**
     * Die Methode stellt sicher dass die beiden Richtungen rechtwinklig zueinander sind.
     *
     * @return {primary direction, secondary direction}
     */
    public Vector3d[] getStiffeningDirections(final ProductStructureNode psn,
                                              final Collection<POID<? extends Profile>> profilePOIDs,
                                              final double minLength, final ParameterContext context) {
        // The cache keys hold the profile count and minLength, not which profiles were given, so
        // for one node two different profile sets of equal size share a stored result.
        Vector3d primaryDir = (Vector3d) getResult(psn.getPOID(),
                "primaryStiffeningDir." + profilePOIDs.size() + "." + minLength);
        Vector3d secondaryDir = (Vector3d) getResult(psn.getPOID(),
                "secondaryStiffeningDir." + profilePOIDs.size() + "." + minLength);
        if (primaryDir == null) {
            // The stiffener direction from the helper is global; it is moved into the node's local
            // frame so that it can be compared with the axes of the local bounding box.
            primaryDir = StructureAndPartCommonsHelper.calculateStiffenersDirection(getObjectManager(psn.getPOID()),
                    profilePOIDs,
                    minLength, context);

            // transformation of primary stiffening dir to local coordinates
            Transform3D g2lTransf = getGlobalToLocalTransformation(psn, context);
            if (g2lTransf != null)
                g2lTransf.transform(primaryDir);

            // let's project on bbox directions
            BoundingBox bBox = getBoundingBox(psn, true, context);
            // The three bounding box direction vectors are the candidates. The returned directions
            // are these vectors themselves, whose lengths are the box extents rather than 1.
            Vector3d lengthVec = BoundingBoxes.getPrimaryDirection(bBox);
            Vector3d breadthVec = BoundingBoxes.getSecondaryDirection(bBox);
            Vector3d heightVec = BoundingBoxes.getTertiaryDirection(bBox);

            // With no usable stiffener direction (length below the numeric tolerance), the length
            // and breadth axes are taken directly.
            if (Math.abs(primaryDir.length()) < Vectors.getNUMTOL()) {
                primaryDir = lengthVec;
                secondaryDir = breadthVec;
            } else {
                // The axis receiving the longest projection becomes primary, and the longer of the
                // other two becomes secondary; ties favor length over breadth over height.
                // Example: projections of 0.9, 0.3 and 0.1 onto length, breadth and height give
                // primary = length axis and secondary = breadth axis. The result is always two
                // different box axes, so the pair is perpendicular whenever the box axes are.
                Vector3d prj1 = Vectors.project(primaryDir, lengthVec);
                Vector3d prj2 = Vectors.project(primaryDir, breadthVec);
                Vector3d prj3 = Vectors.project(primaryDir, heightVec);

                double len1 = prj1.length();
                double len2 = prj2.length();
                double len3 = prj3.length();

                if (len1 >= len2 && len1 >= len3) {
                    primaryDir = lengthVec;
                    secondaryDir = len2 >= len3 ? breadthVec : heightVec;
                } else if (len2 >= len1 && len2 >= len3) {
                    primaryDir = breadthVec;
                    secondaryDir = len1 >= len3 ? lengthVec : heightVec;
                } else {
                    primaryDir = heightVec;
                    secondaryDir = len1 >= len2 ? lengthVec : breadthVec;
                }
            }
            // Both directions are stored under the count- and minLength-based keys, so the two
            // values are always written together.
            rememberResult(psn.getPOID(), "primaryStiffeningDir." + profilePOIDs.size() + "." + minLength,
                    primaryDir);

            rememberResult(psn.getPOID(), "secondaryStiffeningDir." + profilePOIDs.size() + "." + minLength,
                    secondaryDir);
        }
        return new Vector3d[]{primaryDir, secondaryDir};
    }


    /**
     * @return POIDs of identified profiles, may be an empty list; <em>never null</em>
     */
    public List<POID<? extends Profile>> getProfilesAlongDirection(final ProductStructureNode psn,
                                                                   final Vector3d direction, final double angleTolerance,
                                                                   final double minLengthFraction,
                                                                   final double maxLengthFraction,
                                                                   final ParameterContext context) {

        // The length window scales with the direction vector. A direction of length 2000 with
        // fractions 0.5 and 1.2 keeps profiles between 1000 and 2400, as filtered by
        // getAllChildrenOfType, which here receives null instead of the context.
        final double maxLength = direction.length() * maxLengthFraction;
        final double minLength = direction.length() * minLengthFraction;

        List<? extends POID<? extends Profile>> profilePOIDs = getAllChildrenOfType(psn, Profile.class,
                false, null,
                minLength,
                maxLength,
                null);
        final ProfileToolBox profileTB = ToolBox.getInstance(ProfileToolBox.class);
        for (Iterator<? extends POID<? extends Profile>> profilePOIDIter = profilePOIDs.iterator(); profilePOIDIter.hasNext(); ) {
            final POID<? extends Profile> profilePOID = profilePOIDIter.next();
            final Profile profile = getObjectManager(profilePOID).getObjectById(profilePOID);
            // The profile's primary direction is moved with the profile's global-to-local
            // transformation before the angle is taken.
            final Vector3d profilePrimDir = profileTB.getPrimaryDirection(profile, context);
            final Transform3D transform = profileTB.getGlobalToLocalTransformation(profile, context);
            transform.transform(profilePrimDir);
            // Vector3d.angle returns radians between 0 and π. Example with tolerance 0.1: an angle
            // of 0.05 keeps the profile, and one of 0.3 removes it.
            final double angle = direction.angle(profilePrimDir);
            // Profiles whose transformed primary direction fails this angle test are removed in
            // place, and the same list is returned.
            if (!(Math.abs(angle) % Math.PI < angleTolerance)) {
                profilePOIDIter.remove();
            }
        }

        return (List<POID<? extends Profile>>) profilePOIDs;
    }


    public List<POID<? extends Profile>> getProfilesPerpendicularDirection(final ProductStructureNode psn,
                                                                           final Vector3d direction,
                                                                           final double angleTolerance,
                                                                           final double minLengthFraction,
                                                                           final double maxLengthFraction,
                                                                           final ParameterContext context) {

        // Same length window and child query as getProfilesAlongDirection.
        final double maxLength = direction.length() * maxLengthFraction;
        final double minLength = direction.length() * minLengthFraction;

        List<? extends POID<? extends Profile>> profilePOIDs = getAllChildrenOfType(psn, Profile.class,
                false, null,
                minLength,
                maxLength,
                null);
        final ProfileToolBox profileTB = ToolBox.getInstance(ProfileToolBox.class);
        for (Iterator<? extends POID<? extends Profile>> profilePOIDIter = profilePOIDs.iterator(); profilePOIDIter.hasNext(); ) {
            final POID<? extends Profile> profilePOID = profilePOIDIter.next();
            final Profile profile = getObjectManager(profilePOID).getObjectById(profilePOID);
            final Vector3d profilePrimDir = profileTB.getPrimaryDirection(profile, context);
            final Transform3D transform = profileTB.getGlobalToLocalTransformation(profile, context);
            transform.transform(profilePrimDir);
            // Example with tolerance 0.1: an angle of 1.50 rad lies 0.07 from π/2 and is kept,
            // while 1.3 rad is removed.
            final double angle = direction.angle(profilePrimDir);
            // Profiles not within angleTolerance (radians) of a right angle to direction are
            // removed in place.
            if (!(Math.abs(angle - Math.PI / 2) < angleTolerance)) {
                profilePOIDIter.remove();
            }
        }
        return (List<POID<? extends Profile>>) profilePOIDs;
    }

    /**
     * Ergebnis ist null oder eine Menge aus einer Platte und einem Profil.
     */
    public Set<SteelPart> getTBeamParts(final ProductStructureNode psn, final int platesCount, final boolean relatedNames,
                                        final ParameterContext context) {
        // Memoized per POID and platesCount under "tBeamParts.". An empty stored set counts as
        // missing, so a node with no T-beam is searched again on each call.
        Set<SteelPart> tBeamParts = (Set<SteelPart>) getResult(psn.getPOID(), "tBeamParts." + platesCount);

        if (CollectionsHelper.isNullOrEmpty(tBeamParts)) {
            tBeamParts = new HashSet<SteelPart>();

            // related: plates and profiles whose names start with structurename+.
            // If unrelated/unsorted: all plates/profiles.

            final String namePattern = relatedNames ? psn.getPOID().getName() + ".*" : null;
            // Plates are searched first with the false flag and, only if none are found, again
            // with true; profiles use the same two-step lookup.
            List<? extends POID<? extends Plate>> platePOIDs =
                    getAllChildrenOfType(psn, Plate.class, false, namePattern,
                            null,
                            null, context);
            if (platePOIDs.isEmpty()) {
                platePOIDs = getAllChildrenOfType(psn, Plate.class, true, namePattern,
                        null,
                        null, context);
            }

            // Without related names, the search continues only for 1 to platesCount plates; with
            // related names it continues even when no plate was found. Example: platesCount 2 with
            // three plates found gives an empty result.
            if (relatedNames || (platePOIDs.size() <= platesCount && !platePOIDs.isEmpty())) {

                List<? extends POID<? extends Profile>> profilePOIDs =
                        getAllChildrenOfType(psn, Profile.class, false, namePattern,
                                null,
                                null, context);

                if (profilePOIDs.isEmpty()) {
                    profilePOIDs =
                            getAllChildrenOfType(psn, Profile.class, true, namePattern,
                                    null,
                                    null, context);
                }


                // Last fallback: profiles below the first StructureNode ancestor, still filtered
                // by the name pattern.
                if (profilePOIDs.isEmpty()) {
                    StructureNode parentstructureNode = ProjectWorkingSet.findFirstParent(psn, StructureNode.class);
                    profilePOIDs = getAllChildrenOfType(parentstructureNode, Profile.class, false, namePattern,
                            null,
                            null, context);
                }
                // Plates are tried in list order, and the first plate with a matching flange ends
                // the search, so the set holds at most one plate and one profile.
                for (POID<? extends Plate> platePOID : platePOIDs) {
                    final Plate plate =
                            (Plate) getObjectManager(platePOID).getObjectById(platePOID);
                    final Profile profile = haveTBeamRelation(plate, profilePOIDs);
                    if (profile != null) {
                        tBeamParts.add(plate);
                        tBeamParts.add(profile);
                        break;
                    }
                }
            }
            rememberResult(psn.getPOID(), "tBeamParts." + platesCount, tBeamParts);
        }

        // Callers get null rather than an empty set.
        return tBeamParts.isEmpty() ? null : tBeamParts;
    }


    /**
     * Finds a flange profile forming a T-beam with the given plate, considering the TypeX attribute,
     * the parent steel design structure node and the side of both parts.
     *
     * @return the first matching profile, or null
     */
    private Profile haveTBeamRelation(final Plate plate, final Collection<? extends POID<? extends Profile>> profiles) {
        // Bracket and clip plates, or an empty profile collection, give null at once. Plate and
        // profile must have the same SteelPartToolBox side and the same name for their first
        // SteelDesignStructureNode ancestor. Only FLANGE and BENT_FLANGE profiles qualify, and the
        // first match in collection order wins.
        if (profiles.isEmpty() || plate.getTypeX().equals(PlateType.BRACKET_PLATE)
                || plate.getTypeX().equals(PlateType.CLIP_PLATE)) {
            return null;
        }
        final SteelPartToolBox partTB = ToolBox.getInstance(SteelPartToolBox.class);
        final String plateSide = partTB.getSide(plate, null);
        final POID<? extends SteelDesignStructureNode> plateParentPOID =
                ProjectWorkingSet.findFirstParentPOID(plate, SteelDesignStructureNode.class);

        for (final POID<? extends Profile> profilePOID : profiles) {
            Profile profile = getObjectManager(profilePOID).getObjectById(profilePOID);

            final POID<? extends SteelDesignStructureNode> profileParentPOID =
                    ProjectWorkingSet.findFirstParentPOID(profile, SteelDesignStructureNode.class);

            final boolean sameParent = plateParentPOID.getName().equals(profileParentPOID.getName());
            if ((profile.getTypeX() == ProfileType.FLANGE
                    || profile.getTypeX() == ProfileType.BENT_FLANGE)
                    && sameParent && plateSide.equals(partTB.getSide(profile, null))) {
                return profile;
            }
        }
        return null;
    }


    public LengthMeasure getThicknessweb(final ProductStructureNode psn, Integer maxPlateCount,
                                         final boolean relatedByName, final ParameterContext context) {
        // Memoized per POID under "thicknessOfWeb"; maxPlateCount and relatedByName are not part
        // of the key. A null maxPlateCount becomes Integer.MAX_VALUE, which removes the
        // plate-count limit in getTBeamParts. When a T-beam exists, the value is getMeanThickness
        // of the whole node, averaged over all its non-bracket, non-clip plates rather than the
        // T-beam plate alone. Without one nothing is stored and null is returned.
        LengthMeasure thicknessOfWeb = (LengthMeasure) getResult(psn.getPOID(), "thicknessOfWeb");
        if (thicknessOfWeb == null) {
            Set<SteelPart> tBeamParts = getTBeamParts(psn, maxPlateCount == null ?
                            Integer.MAX_VALUE : maxPlateCount, relatedByName, context);
            if (tBeamParts != null) {
                // thickness of the plate is called thickness of the web
                thicknessOfWeb = getMeanThickness(psn, context);
                rememberResult(psn.getPOID(), "thicknessOfWeb", thicknessOfWeb);
            }
        }
        return thicknessOfWeb;
    }

    /**
     * Tries to find panel configurations of the form [plate, profile(topside-pointing)].
     *
     * @param relatedNames if true, plates and child profiles of the form "psn.*" are searched
     * @return null or a Set of plates and profiles
     */
    public Set<SteelPart> getPanelParts(final ProductStructureNode psn, final boolean relatedNames,
                                        final ParameterContext context) {
        // Memoized per POID under "panelParts". As with T-beams, an empty stored set is treated as
        // missing and searched again.
        Set<SteelPart> panelParts = (Set<SteelPart>) getResult(psn.getPOID(), "panelParts");

        if (CollectionsHelper.isNullOrEmpty(panelParts)) {
            panelParts = new HashSet<>();

            // related: plates and profiles whose names start with structurename+.
            // If unrelated/unsorted: all plates/profiles.

            final String namePattern = relatedNames ? psn.getPOID().getName() + ".*" : null;
            // Same two-step plate lookup as getTBeamParts. Without related names, the search
            // continues only if plates exist, and there is no upper limit on their number.
            List<? extends POID<? extends Plate>> platePOIDs =
                    getAllChildrenOfType(psn, Plate.class, false, namePattern,
                            null,
                            null, context);
            if (platePOIDs.isEmpty()) {
                platePOIDs = getAllChildrenOfType(psn, Plate.class, true, namePattern,
                        null,
                        null, context);
            }

            if (relatedNames || !platePOIDs.isEmpty()) {

                List<? extends POID<? extends Profile>> profilePOIDs =
                        getAllChildrenOfType(psn, Profile.class, false, namePattern,
                                null,
                                null, context);

                if (profilePOIDs.isEmpty()) {
                    profilePOIDs =
                            getAllChildrenOfType(psn, Profile.class, true, namePattern,
                                    null,
                                    null, context);
                }

                // Last fallback: profiles of the first StructureNode ancestor, loaded through its
                // object manager before the query. Without such an ancestor the profile list stays
                // empty.
                if (profilePOIDs.isEmpty()) {
                    StructureNode parentstructureNode = ProjectWorkingSet.findFirstParent(psn, StructureNode.class);
                    if (parentstructureNode != null) {
                        parentstructureNode = getObjectManager(parentstructureNode).getObjectById(parentstructureNode);
                        profilePOIDs = getAllChildrenOfType(parentstructureNode, Profile.class, false, namePattern,
                                null,
                                null, context);
                    }
                }
                log.debug("getPanelParts: " + platePOIDs.size() + " plate candidates and " +
                        profilePOIDs.size() + " profile candidates");
                //for each plate search if there is a relation with a profile
                for (final POID<? extends Plate> platePOID : platePOIDs) {
                    final Plate plate = getObjectManager(platePOID).getObjectById(platePOID);
                    // Every plate is paired with every profile, so the number of geometric tests
                    // in havePanelRelation is plates × profiles.
                    for (final POID<? extends Profile> profilePOID : profilePOIDs) {
                        final Profile profile = getObjectManager(profilePOID).getObjectById(profilePOID);
                        // A profile already in the result is skipped, so it belongs to the first
                        // plate in list order that relates to it, while one plate may collect
                        // several profiles.
                        if (panelParts.contains(profile)) continue; // taken by another plate
                        if (havePanelRelation(plate, profile)) {
                            panelParts.add(plate);
                            panelParts.add(profile);
                        }
                    }
                }
            }
            rememberResult(psn.getPOID(), "panelParts", panelParts);
        }

        // Returns null rather than an empty set, as getTBeamParts does.
        return panelParts.isEmpty() ? null : panelParts;
    }

    /**
     * Checks whether the trace line of the profile lies inside or crosses the upper or lower outline of the plate.
     *
     * @return true, if detected panel relation
     */
    private boolean havePanelRelation(final Plate plate, final Profile profile) {
        log.debug("checking for panel relationship " + plate.getPOID().getName() + " <-> " + profile.getPOID().getName());

        // Bracket and clip plates are rejected before any geometry is loaded.
        if (plate.getTypeX().equals(PlateType.BRACKET_PLATE) || plate.getTypeX().equals(PlateType.CLIP_PLATE)) {
            log.debug("NO panel relationship for BRACKET/CLIP " + plate.getPOID().getName() + " <-> " + profile.getPOID().getName());
            return false;
        }

        final PlateToolBox plateTB = ToolBox.getInstance(PlateToolBox.class);
        // The outer contour is requested with true first and false as a fallback. A plate with
        // neither throws IllegalArgumentException, which aborts the whole getPanelParts search.
        Contour outerContour = plateTB.getOuterContour(plate, true, null);
        if (outerContour == null) {
            outerContour = plateTB.getOuterContour(plate, false, null);
            if (outerContour == null) {
                throw new IllegalArgumentException("no outer geometry defined for plate " + plate.getPOID());
            }
        }

        final ProfileToolBox profileTB = ToolBox.getInstance(ProfileToolBox.class);
        // A profile without a trace line is simply no panel partner; only a warning is logged.
        Contour traceLineContour = profileTB.getTraceLineContour(profile, null);
        if (traceLineContour == null) {
            log.warn("no traceline definition found for profile " + profile.getPOID().getName());
            log.debug("NO panel relationship " + plate.getPOID().getName() + " <-> " + profile.getPOID().getName());
            return false;
        }
        // The trace line becomes a polyline placed in global coordinates with the profile's
        // local-to-global transformation, matching the plate outlines, which are placed the same
        // way.
        final PLine traceLine = Contours.ermContour2PLine(traceLineContour, null, false);
        Transform3D l2gTrfProfile = profileTB.getLocalToGlobalTransformation(profile, null);
        traceLine.transform(l2gTrfProfile);

        // A missing offset or thickness counts as 0. The outlines are built shifted along the
        // plate's local z: with offset 2 and thickness 12, the upper one lies at z = 14 and the
        // lower at z = 2. A missing thickness makes the two outlines coincide.
        LengthMeasure materialOffsetMeasure = plate.getMaterialOffset();
        double materialOffset = 0;
        if (materialOffsetMeasure != null) {
            materialOffset = materialOffsetMeasure.doubleValue();
        }
        LengthMeasure materialThicknessMeasure = plate.getMaterialThickness();
        double materialThickness = 0;
        if (materialThicknessMeasure != null) {
            materialThickness = materialThicknessMeasure.doubleValue();
        }

        // use upper outline
        final Polygon plateUpperOutline = Contours.ermContour2Polygon(outerContour,
                new Vector3d(0, 0, materialOffset + materialThickness));
        // The plate's local-to-global transformation is computed once and reused for both
        // outlines.
        Transform3D l2gTrfPlate = plateTB.getLocalToGlobalTransformation(plate, null);
        plateUpperOutline.transform(l2gTrfPlate);

        // A trace line counts if it lies inside the outline polygon or meets it at least once. The
        // upper outline is tested first, and the lower one only if the upper test fails.
        if (plateUpperOutline.isPLineInside(traceLine) ||
                !plateUpperOutline.getIntersections(traceLine).isEmpty()) {
            log.debug("IS a panel relationship " + plate.getPOID().getName() + " <-> " + profile.getPOID().getName());
            return true;
        }

        // use lower outline
        final Polygon plateLowerOutline = Contours.ermContour2Polygon(outerContour,
                new Vector3d(0, 0, materialOffset));
        // The lower outline is placed with the same plate transform as the upper one.
        plateLowerOutline.transform(l2gTrfPlate);

        if (plateLowerOutline.isPLineInside(traceLine) ||
                !plateLowerOutline.getIntersections(traceLine).isEmpty()) {
            log.debug("IS a panel relationship " + plate.getPOID().getName() + " <-> " + profile.getPOID().getName());
            return true;
        }

        log.debug("NO panel relationship " + plate.getPOID().getName() + " <-> " + profile.getPOID().getName());
        return false;
    }
}
