/*
 * Collects feature, hierarchy, part-type and shrinkage helpers for steel parts, building on the
 * part helpers of its superclass. Most feature queries scan the part's feature set and select
 * entries either by Java class or by their SteelFeatureType, and the two ways of selecting can
 * give different answers for the same part. Shrinkage values come from the assembly totals
 * computed by AssemblyNodeToolBox. getShrinkageValues maps those totals into the part's local
 * axes. getCompensatedValue applies scaling, excess and insert to a part's primary or secondary
 * length. Two static toolbox instances are shared by every caller of the compensated length and
 * width methods.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.media.j3d.Transform3D;
import javax.vecmath.Vector3d;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.AddedMaterial;
import org.bradetia.binding.erm.AssemblyNode;
import org.bradetia.binding.erm.Bevel;
import org.bradetia.binding.erm.Boundary;
import org.bradetia.binding.erm.Contour;
import org.bradetia.binding.erm.CurveGeometry;
import org.bradetia.binding.erm.Feature;
import org.bradetia.binding.erm.Geometry;
import org.bradetia.binding.erm.HullDesignStructureNode;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.binding.erm.InteriorCutout;
import org.bradetia.binding.erm.KeyValue;
import org.bradetia.binding.erm.LengthMeasure;
import org.bradetia.binding.erm.Marking;
import org.bradetia.binding.erm.Part;
import org.bradetia.binding.erm.PartTypeDefinition;
import org.bradetia.binding.erm.Plate;
import org.bradetia.binding.erm.Point;
import org.bradetia.binding.erm.Profile;
import org.bradetia.binding.erm.Shipyard;
import org.bradetia.binding.erm.SteelDesignStructureType;
import org.bradetia.binding.erm.SteelFeature;
import org.bradetia.binding.erm.SteelFeatureType;
import org.bradetia.binding.erm.SteelPart;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.directory.schema.Context;
import org.bradetia.directory.schema.Organization;
import org.bradetia.directory.schema.Project;
import org.bradetia.objects.FilterExpression;
import org.bradetia.objects.ObjectManager;
import org.bradetia.objects.Query;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.NumberHelper;
import org.bradetia.util.ParameterContext;
import org.bradetia.util.StringHelper;
import org.bradetia.util.geom.Vectors;
import org.bradetia.util.validation.ValidationRecord;
import org.bradetia.util.validation.ValidationReport;
import org.bradetia.wrapper.erm.ShrinkageResult;

/**
 * Shared handling of utilities for Steel parts.
 */
public class SteelPartToolBox extends PartToolBox {

    /**
     * Class-wide log4j logger. In the code shown it only writes the match count in
     * assignPartTypeDefinition, at debug level.
     */
    private static final Logger log = Logger.getLogger(SteelPartToolBox.class);

    /**
     * Get the shrinkage values for given part
     * with default parameters for given assembly and part
     *
     * @param steelPart - part to get shrinkage values for.
     * @param totalAssyShrinkageResultMap - total assembly shrinkage parameters defined in ShrinkageRuleSet
     * for given part parent assembly.
     * @param context - parameter context to be used.
     * @return ShrinkageResult map - all part's shrinkage values for specific production position.
     */
    public Map<ShrinkageRuleSetToolBox.Params, ShrinkageResult> getShrinkageValues(
            SteelPart steelPart,
            Map<ShrinkageRuleSetToolBox.Params, ShrinkageResult> totalAssyShrinkageResultMap, ParameterContext context) {
        // The AssemblyNode found above the part provides the early exit and is also recorded as
        // the owner of every ShrinkageResult built below.
        AssemblyNode parentAssembly = getParent(steelPart, AssemblyNode.class);
        if (parentAssembly == null) {
            return null;
        }

        // Without a preferred fabrication method the part gets no shrinkage values at all, and
        // callers receive null rather than an empty map.
        if (AssemblyNodeToolBox.getPreferredFabricationMethod(parentAssembly) == null) {
            return null;
        }

        ShrinkageRuleSetToolBox shrinkageTB = (ShrinkageRuleSetToolBox)ShrinkageRuleSetToolBox.getInstance(ShrinkageRuleSetToolBox.class);
        // One global-to-local transform is reused for every group below, so all stored values are
        // expressed in the part's own axes.
        Transform3D g2lTrf = getGlobalToLocalTransformation(steelPart, null);

        // eu and ev are the local primary and secondary directions attached to each result. The
        // tertiary component is computed in every group but never stored.
        Vector3d eu = new Vector3d(1, 0, 0);
        Vector3d ev = new Vector3d(0, 1, 0);

        // Part shrinkage map.
        Map<ShrinkageRuleSetToolBox.Params, ShrinkageResult> plateShrinkageResultMap = new HashMap<>();

        // ShrScaling.
        ShrinkageResult shrPrim = totalAssyShrinkageResultMap.get(ShrinkageRuleSetToolBox.Params.ShrscalingPrim);
        // The incoming map must hold every Prim, Second and Tert key read in this method. A
        // missing key gives a null entry, and the following getResult call throws a
        // NullPointerException.
        ShrinkageResult shrSecond = totalAssyShrinkageResultMap.get(ShrinkageRuleSetToolBox.Params.ShrscalingSecond);
        ShrinkageResult shrTert = totalAssyShrinkageResultMap.get(ShrinkageRuleSetToolBox.Params.ShrscalingTert);

        Vector3d shr = new Vector3d(shrPrim.getResult(), shrSecond.getResult(), shrTert.getResult());
        // Scaling factors are mapped by the shrinkage toolbox's transformScaling, while the excess
        // and insert groups below are rotated directly with g2lTrf.transform.
        shr = shrinkageTB.transformScaling(null, shr, g2lTrf);

        ShrinkageResult shrScalingPrimResult = new ShrinkageResult(
                parentAssembly, ShrinkageRuleSetToolBox.Params.ShrscalingPrim.toString(), shr.x, eu);
        plateShrinkageResultMap.put(ShrinkageRuleSetToolBox.Params.ShrscalingPrim, shrScalingPrimResult);

        ShrinkageResult shrScalingSecondResult = new ShrinkageResult(
                parentAssembly, ShrinkageRuleSetToolBox.Params.ShrscalingSecond.toString(), shr.y, ev);
        plateShrinkageResultMap.put(ShrinkageRuleSetToolBox.Params.ShrscalingSecond, shrScalingSecondResult);

        // ShrExcess.
        shrPrim = totalAssyShrinkageResultMap.get(ShrinkageRuleSetToolBox.Params.ShrexcessPrim);
        shrSecond = totalAssyShrinkageResultMap.get(ShrinkageRuleSetToolBox.Params.ShrexcessSecond);
        shrTert = totalAssyShrinkageResultMap.get(ShrinkageRuleSetToolBox.Params.ShrexcessTert);

        shr = new Vector3d(shrPrim.getResult(), shrSecond.getResult(), shrTert.getResult());
        // Transform3D.transform on a Vector3d applies only the rotation and scale part of the
        // matrix and ignores translation, so excess values are reoriented but not shifted.
        g2lTrf.transform(shr);

        // isSignChanged compares the original assembly values with the transformed vector. Its
        // answer decides whether positive and negative excess are stored as rotated, or rebuilt by
        // the else branch.
        if (!shrinkageTB.isSignChanged(shrPrim.getResult(), shrSecond.getResult(), shrTert.getResult(), shr)) {
            ShrinkageResult shrExcessPrimResult = new ShrinkageResult(
                    parentAssembly, ShrinkageRuleSetToolBox.Params.ShrexcessPrim.toString(), shr.x, eu);
            plateShrinkageResultMap.put(ShrinkageRuleSetToolBox.Params.ShrexcessPrim, shrExcessPrimResult);

            ShrinkageResult shrExcessSecondResult = new ShrinkageResult(
                    parentAssembly, ShrinkageRuleSetToolBox.Params.ShrexcessSecond.toString(), shr.y, ev);
            plateShrinkageResultMap.put(ShrinkageRuleSetToolBox.Params.ShrexcessSecond, shrExcessSecondResult);

            // When no sign flips, the assembly's negative excess is rotated in the same way and
            // stored in the Neg slots next to the rotated positive excess.
            shrPrim = totalAssyShrinkageResultMap.get(ShrinkageRuleSetToolBox.Params.ShrexcessNegPrim);
            shrSecond = totalAssyShrinkageResultMap.get(ShrinkageRuleSetToolBox.Params.ShrexcessNegSecond);
            shrTert = totalAssyShrinkageResultMap.get(ShrinkageRuleSetToolBox.Params.ShrexcessNegTert);

            shr = new Vector3d(shrPrim.getResult(), shrSecond.getResult(), shrTert.getResult());
            g2lTrf.transform(shr);

            ShrinkageResult shrNegExcessPrimResult = new ShrinkageResult(
                    parentAssembly, ShrinkageRuleSetToolBox.Params.ShrexcessNegPrim.toString(), shr.x, eu);
            plateShrinkageResultMap.put(ShrinkageRuleSetToolBox.Params.ShrexcessNegPrim, shrNegExcessPrimResult);

            ShrinkageResult shrNegExcessSecondResult = new ShrinkageResult(
                    parentAssembly, ShrinkageRuleSetToolBox.Params.ShrexcessNegSecond.toString(), shr.y, ev);
            plateShrinkageResultMap.put(ShrinkageRuleSetToolBox.Params.ShrexcessNegSecond, shrNegExcessSecondResult);
        } else {
            // When the transform flips a sign, positive excess is stored as zero on both local
            // axes.
            ShrinkageResult shrExcessPrimResult = new ShrinkageResult(
                    parentAssembly, ShrinkageRuleSetToolBox.Params.ShrexcessPrim.toString(), 0.0, eu);
            plateShrinkageResultMap.put(ShrinkageRuleSetToolBox.Params.ShrexcessPrim, shrExcessPrimResult);

            ShrinkageResult shrExcessSecondResult = new ShrinkageResult(
                    parentAssembly, ShrinkageRuleSetToolBox.Params.ShrexcessSecond.toString(), 0.0, ev);
            plateShrinkageResultMap.put(ShrinkageRuleSetToolBox.Params.ShrexcessSecond, shrExcessSecondResult);

            // shrPrim, shrSecond and shrTert still hold the positive excess values at this point.
            // The Neg entries are therefore derived from the transformed positive excess through
            // transformExcess, and the assembly's own negative excess is not read in this branch.
            shr = shrinkageTB.transformExcess(shrPrim.getResult(), shrSecond.getResult(), shrTert.getResult(), shr);

            ShrinkageResult shrNegExcessPrimResult = new ShrinkageResult(
                    parentAssembly, ShrinkageRuleSetToolBox.Params.ShrexcessNegPrim.toString(), shr.x, eu);
            plateShrinkageResultMap.put(ShrinkageRuleSetToolBox.Params.ShrexcessNegPrim, shrNegExcessPrimResult);

            ShrinkageResult shrNegExcessSecondResult = new ShrinkageResult(
                    parentAssembly, ShrinkageRuleSetToolBox.Params.ShrexcessNegSecond.toString(), shr.y, ev);
            plateShrinkageResultMap.put(ShrinkageRuleSetToolBox.Params.ShrexcessNegSecond, shrNegExcessSecondResult);
        }

        // ShrInsert.
        shrPrim = totalAssyShrinkageResultMap.get(ShrinkageRuleSetToolBox.Params.ShrinsertPrim);
        shrSecond = totalAssyShrinkageResultMap.get(ShrinkageRuleSetToolBox.Params.ShrinsertSecond);
        shrTert = totalAssyShrinkageResultMap.get(ShrinkageRuleSetToolBox.Params.ShrinsertTert);

        shr = new Vector3d(
                shrPrim.getResult(), shrSecond.getResult(), shrTert.getResult());

        g2lTrf.transform(shr);
        // Insert is rotated and then made absolute, so a turned axis cannot produce a negative
        // insert. For example, a rotated vector of (-3, 4, 0) is stored as 3 on the primary axis
        // and 4 on the secondary axis.
        shr.absolute();

        ShrinkageResult shrInsertPrimResult = new ShrinkageResult(
                parentAssembly, ShrinkageRuleSetToolBox.Params.ShrinsertPrim.toString(), shr.x, eu);
        plateShrinkageResultMap.put(ShrinkageRuleSetToolBox.Params.ShrinsertPrim, shrInsertPrimResult);

        ShrinkageResult shrInsertSecondResult = new ShrinkageResult(
                parentAssembly, ShrinkageRuleSetToolBox.Params.ShrinsertSecond.toString(), shr.y, ev);
        plateShrinkageResultMap.put(ShrinkageRuleSetToolBox.Params.ShrinsertSecond, shrInsertSecondResult);

        // Every path that gets this far stores exactly eight entries: primary and secondary values
        // for scaling, excess, negative excess and insert.
        return plateShrinkageResultMap;
    }

    /**
     * Get the shrinkage values for given part
     * with default parameters for given assembly and part
     *
     * @param steelPart - part to get shrinkage values for.
     * @param context - parameter context to be used.
     * @param assemblyExcResultMap - precomputed excess directions per assembly node, passed on to the
     * total shrinkage computation.
     * @return ShrinkageResult map - all part's shrinkage values for specific production position.
     */
    public Map<ShrinkageRuleSetToolBox.Params, ShrinkageResult> getShrinkageValues(
            SteelPart steelPart,
            ParameterContext context,
            Map<POID<? extends AssemblyNode>, Map<ShrinkageRuleSetToolBox.ExcessDirection, Boolean>> assemblyExcResultMap) {
        // Unlike the other overload, this one tests getFabricationMethod. The delegated call then
        // also tests the preferred fabrication method, so either one being null yields null.
        AssemblyNode parentAssembly = getParent(steelPart, AssemblyNode.class);
        if (parentAssembly == null || parentAssembly.getFabricationMethod() == null) {
            return null;
        }

        AssemblyNodeToolBox assyTB = (AssemblyNodeToolBox)ToolBox.getInstance(AssemblyNodeToolBox.class);
        // The assembly-level totals, keyed by Params and built with the given per-assembly excess
        // directions, are passed to the overload above, which converts them to the part's local
        // axes.
        Map<ShrinkageRuleSetToolBox.Params, ShrinkageResult> totalShrinkageResultMap = assyTB.computeTotalShrinkage(
            parentAssembly, null, assemblyExcResultMap);

        return getShrinkageValues(steelPart, totalShrinkageResultMap, context);
    }

    public enum ShipSide { PORTSIDE, STARBOARD, CENTER };

    /**
     * The context is ignored. Returns the nearest BLOCK node above the part in the design
     * hierarchy, or null if there is none.
     */
    public HullDesignStructureNode getBlock(SteelPart part, ParameterContext context) {
        return getHSDNOfType(part, SteelDesignStructureType.BLOCK);
    }

    /**
     * The context is ignored. Returns the nearest PANEL node above the part in the design
     * hierarchy, or null if there is none.
     */
    public HullDesignStructureNode getPanel(SteelPart part, ParameterContext context) {
        return getHSDNOfType(part, SteelDesignStructureType.PANEL);
    }

    /**
     * Get HullDesignStructure node of given {@linkplain SteelDesignStructureType type}
     * @param part from which to search the hierarchy
     * @param typeX the searched {@linkplain SteelDesignStructureType type}
     * @return {@linkplain HullDesignStructureNode node} of type {@code type} if found else null
     */
    public static HullDesignStructureNode getHSDNOfType(SteelPart part, SteelDesignStructureType typeX) {
        // The search starts from the part's own parents and skips anything that is not a
        // HullDesignStructureNode. A null parent collection counts as having no parents.
        Optional<HullDesignStructureNode> parentHSDNOpt = Optional.ofNullable(part.getParents()).orElse(Collections.emptyList()).stream()
            .filter(parent -> parent instanceof HullDesignStructureNode).map(HullDesignStructureNode.class::cast).findAny();
        // Each pass climbs one level by following the single HullDesignStructureNode parent picked
        // by findAny, so when a node has several such parents only one branch is searched. The
        // first node whose type equals typeX is returned, and null is returned once the chain runs
        // out.
        while (parentHSDNOpt.isPresent()) {
            HullDesignStructureNode parentHSDN = parentHSDNOpt.get();
            if (parentHSDN.getTypeX() == typeX) return parentHSDN;
            parentHSDNOpt = Optional.ofNullable(parentHSDN.getParents()).orElse(Collections.emptyList()).stream()
                    .filter(parent -> parent instanceof HullDesignStructureNode).map(HullDesignStructureNode.class::cast).findAny();
        }
        return null;
    }


    /**
     * Assigns a named PartTypeDefinition from the shipyard's organization to the part, or reports
     * why it cannot. Each problem becomes a WARN record in validationReport, or an
     * IllegalArgumentException when no report is given.
     */
    public void assignPartTypeDefinition (
            Part part, POID<? extends Shipyard> yardPOID, String partTypeDefName,
            ValidationReport validationReport,
            ParameterContext context) {

        Objects.requireNonNull(part, "part");

        if (StringHelper.isNullOrEmpty(partTypeDefName)) {
            String message = "no PartTypeDefinition found for "+part.getPathName();
            // For profiles, the cross-section type is appended to the message.
            if (part instanceof Profile) {
                message += ", profile type is "+((Profile)part).getCrossSection().getTypeX();
            }
            if (validationReport == null)
                throw new IllegalArgumentException(message);

            ValidationRecord validationRecord = new ValidationRecord(Level.WARN, message);
            validationReport.add(validationRecord);
            return;
        }

        PartTypeDefinition partTypeDefinition = part.getPartType();

        // An already assigned definition is never replaced. A matching name returns silently, and
        // a different name is only reported, so the part keeps its existing type in both cases.
        if (partTypeDefName != null && partTypeDefinition != null) {
            if (!partTypeDefinition.getPOID().getObjectName().equals(partTypeDefName)) {
                String message = "existing PartTypeDefinition "+partTypeDefinition.getPathName()+
                        " for Part "+part.getPOID().getName()+
                        " doesn't match with evaluated PartType "+partTypeDefName+" from PartTypeDefinitionRuleSet";
                if (validationReport == null)
                    throw new IllegalArgumentException(message);

                ValidationRecord validationRecord = new ValidationRecord(Level.WARN, message);
                validationReport.add(validationRecord);
            }
            return;
        }

        Context partCtx = getObjectManager(part).getContext();
        // Definitions are looked up in the organization context. For a part managed in a project,
        // the project's parent organization is used.
        Organization orgCtx = partCtx instanceof Organization ? (Organization) partCtx : ((Project) partCtx).getParentOrganization();
        final ObjectManager orgMgr = ObjectManager.getInstance(orgCtx);

        // The filter requires the common name to equal partTypeDefName and the parent to equal the
        // masked shipyard POID.
        Query q = orgMgr.newQuery(PartTypeDefinition.class,
                new FilterExpression(
                        new FilterExpression("cn", "==", partTypeDefName),
                        "&&", new FilterExpression("tgisParent", "==", yardPOID.maskVKey())));
        q.setMode(Query.Mode.FULL);
        List<POID<? extends InformationObject>> partTypeDefPOIDs = (List<POID<? extends InformationObject>>) q.execute();

        // TODO: check partTypeDefPOIDs.size() == 1 ?

        if (log.isDebugEnabled()) {
            log.debug("found "+partTypeDefPOIDs.size()+" PartTypeDefinitions for Shipyard "+yardPOID.getName()+
                        " matching name "+partTypeDefName);
        }

        POID<? extends PartTypeDefinition> partTypeDefPOID = null;
        // If several definitions match, the first one returned by the query is used.
        if (CollectionsHelper.isNotEmpty(partTypeDefPOIDs)) {
            partTypeDefPOID = (POID<? extends PartTypeDefinition>) partTypeDefPOIDs.get(0);
        }
        if (partTypeDefPOID == null) {
            String message = "no PartTypeDefinition matching name "+partTypeDefName+
                    " for part "+part.getPathName();
            if (validationReport == null)
                throw new IllegalArgumentException(message);

            ValidationRecord validationRecord = new ValidationRecord(Level.WARN, message);
            validationReport.add(validationRecord);
            return;
        }

        // The definition is fetched through the organization manager before its masked POID is
        // stored on the part.
        orgMgr.getObjectById(partTypeDefPOID);
        part.setPartType(partTypeDefPOID.maskVKey());

        // save modifications to part extension
        boolean partIsCommitted = part.isCommitted();
        // The committed flag is read before createExtension, because the part reference is
        // replaced by what that call returns. If the part was committed but the returned object is
        // not, it is made persistent through the manager found by its RCID.
        part = createExtension(part);
        if (partIsCommitted && !part.isCommitted())
            ObjectManager.lookupManagerByRCID(part.getPOID().getRCID()).makePersistent(part);
    }


    /**
     * The context is ignored. Returns true at the first SteelFeature typed BEVEL. Features that
     * are not SteelFeature are skipped, and a null feature set gives false.
     */
    public boolean hasBevels(SteelPart steelPart, ParameterContext context) {

        Set<Feature> features = steelPart.getFeatures();

        if (features != null) {
            Iterator<Feature> iterator = features.iterator();
            while (iterator.hasNext()) {

                Feature feature = iterator.next();
                if (feature instanceof SteelFeature) {
                    SteelFeature steelFeature = (SteelFeature) feature;
                    SteelFeatureType sfType = steelFeature.getTypeX();
                    if (sfType == SteelFeatureType.BEVEL) {
                        return true;
                    }
                }

            }
        }

        return false;
    }

    /**
     * @param steelPart
     * @param context unused
     * @return the list of {@link Bevel} contained in given <code>steelPart</code>.
     */
    public List<Bevel> getBevels(SteelPart steelPart, ParameterContext context) {

        Set<Feature> features = steelPart.getFeatures();
        List<Bevel> bevels = new ArrayList<>();

        if (features != null) {
            Iterator<Feature> iterator = features.iterator();
            while (iterator.hasNext()) {

                Feature feature = iterator.next();
                if (feature instanceof SteelFeature) {
                    SteelFeature steelFeature = (SteelFeature) feature;
                    SteelFeatureType sfType = steelFeature.getTypeX();
                    if (sfType == SteelFeatureType.BEVEL) {
                        // Selection is by SteelFeatureType, and each match is cast to Bevel. Every
                        // feature typed BEVEL must therefore be a Bevel instance, or a
                        // ClassCastException is thrown.
                        bevels.add((Bevel) steelFeature);
                    }
                }

            }
        }

        return bevels;
    }


    /**
     * Follows the same pattern as hasBevels, but looks for the ADDED_MATERIAL type.
     */
    public boolean hasAddedMaterials(SteelPart steelPart, ParameterContext context) {

        Set<Feature> features = steelPart.getFeatures();
        if (CollectionsHelper.isNotEmpty(features)) {
            Iterator<Feature> iterator = features.iterator();
            while (iterator.hasNext()) {

                Feature feature = iterator.next();
                if (feature instanceof SteelFeature) {
                    SteelFeature steelFeature = (SteelFeature) feature;
                    SteelFeatureType sfType = steelFeature.getTypeX();
                    if (sfType == SteelFeatureType.ADDED_MATERIAL) {
                        return true;
                    }
                }

            }
        }

        return false;
    }

    /**
     * @param steelPart
     * @param context unused
     * @return the list of {@link AddedMaterial} contained in given <code>steelPart</code>.
     */
    public List<AddedMaterial> getAddedMaterials(SteelPart steelPart, ParameterContext context) {

        Set<Feature> features = steelPart.getFeatures();
        List<AddedMaterial> addedMaterials = new ArrayList<>();

        if (CollectionsHelper.isNotEmpty(features)) {
            Iterator<Feature> iterator = features.iterator();
            while (iterator.hasNext()) {

                Feature feature = iterator.next();
                if (feature instanceof SteelFeature) {
                    SteelFeature steelFeature = (SteelFeature) feature;
                    SteelFeatureType sfType = steelFeature.getTypeX();
                    if (sfType == SteelFeatureType.ADDED_MATERIAL) {
                        // Selection is by type, so every feature typed ADDED_MATERIAL must be an
                        // AddedMaterial instance for this cast to succeed.
                        addedMaterials.add((AddedMaterial) steelFeature);
                    }
                }

            }
        }

        return addedMaterials;
    }

    /**
     * Selection is by the Boundary class rather than by SteelFeatureType. This check takes a
     * Plate, while getBoundaries accepts any SteelPart.
     */
    public boolean hasBoundaries(Plate steelPart, ParameterContext context) {

        Set<Feature> features = steelPart.getFeatures();
        if (CollectionsHelper.isNotEmpty(features)) {
            Iterator<Feature> iterator = features.iterator();
            while (iterator.hasNext()) {

                Feature feature = iterator.next();
                if (feature instanceof Boundary) {
                    return true;
                }

            }
        }

        return false;
    }

    /**
     * @param steelPart
     * @param context unused
     * @return the {@link Boundary} contained in <code>steelPart</code>.
     */
    public List<Boundary> getBoundaries(SteelPart steelPart, ParameterContext context) {

        Set<Feature> features = steelPart.getFeatures();
        List<Boundary> boundaries = new ArrayList<>();

        if (CollectionsHelper.isNotEmpty(features)) {
            Iterator<Feature> iterator = features.iterator();
            while (iterator.hasNext()) {

                Feature feature = iterator.next();
                if (feature instanceof Boundary) {
                    boundaries.add((Boundary) feature);
                }

            }
        }

        return boundaries;
    }


    /**
     * Checks the INTERIOR_CUTOUT type, whereas getInteriorCutouts selects by class, so the two
     * methods can disagree for the same part.
     */
    public boolean hasInteriorCutouts(SteelPart steelPart, ParameterContext context) {

        Set<Feature> features = steelPart.getFeatures();

        if (features != null) {
            Iterator<Feature> iterator = features.iterator();
            while (iterator.hasNext()) {

                Feature feature = iterator.next();
                if (feature instanceof SteelFeature) {
                    SteelFeature steelFeature = (SteelFeature) feature;
                    SteelFeatureType sfType = steelFeature.getTypeX();
                    if (sfType == SteelFeatureType.INTERIOR_CUTOUT) {
                        return true;
                    }
                }

            }
        }

        return false;
    }

    /**
     *
     * @param steelPart a {@link Part}
     * @param context unused
     * @return the list of {@link InteriorCutout} contained in the given <code>steelPart</code>
     */
    public List<InteriorCutout> getInteriorCutouts(SteelPart steelPart, ParameterContext context) {

        Set<Feature> features = steelPart.getFeatures();
        List<InteriorCutout> interiorCutouts = new ArrayList<>();

        // A null feature set is replaced by an empty set, which gives an empty list. Selection is
        // by the InteriorCutout class, whereas getInteriorCutoutsTg13 selects by the
        // INTERIOR_CUTOUT type.
        for (Feature feature : Optional.ofNullable(features).orElse(Collections.emptySet())) {

            if (feature instanceof InteriorCutout) {
                InteriorCutout steelFeature = (InteriorCutout) feature;
                interiorCutouts.add(steelFeature);
            }
        }

        return interiorCutouts;
    }

    /**
     *
     * @param steelPart a {@link Part}
     * @param context unused
     * @return the list of {@link SteelFeature} contained in the given <code>steelPart</code>
     */
    public List<SteelFeature> getInteriorCutoutsTg13(SteelPart steelPart, ParameterContext context) {

        List<SteelFeature> interiorCutouts = new ArrayList<>();

        for (Feature feature : Optional.ofNullable(steelPart.getFeatures()).orElse(Collections.emptySet())) {

            // Each feature is cast to SteelFeature without a type check, so the part's feature set
            // must contain only SteelFeature instances.
            SteelFeature steelFeature = (SteelFeature) feature;
            SteelFeatureType sfType = steelFeature.getTypeX();
            if (sfType == SteelFeatureType.INTERIOR_CUTOUT) {
                interiorCutouts.add(steelFeature);
            }
        }
        return interiorCutouts;
    }


    /**
     * Returns only markings that carry a design shape or a manufacturing shape. Markings with
     * neither are the ones returned by getTextMarkings.
     */
    public List<Marking> getMarkings(SteelPart steelPart, ParameterContext context) {

        Set<Feature> features = steelPart.getFeatures();
        List<Marking> markings = new ArrayList<>();
        if (features != null) {
            Iterator<Feature> iterator = features.iterator();
            while (iterator.hasNext()) {

                Feature feature = iterator.next();
                if (feature instanceof Marking) {
                    Marking marking = (Marking) feature;

                    // A marking is kept as soon as either shape is present. Only markings with no
                    // geometry at all are skipped.
                    if (marking.getShape() == null && marking.getManufacturingShape() == null)
                        continue;

                    markings.add((Marking) feature);
                }

            }
        }
        return markings;
    }

    public boolean hasMarkings(SteelPart steelPart, ParameterContext context) {
        // Text-only markings are filtered out by getMarkings, so a part that carries nothing else
        // reports false.
        return !getMarkings(steelPart, context).isEmpty();
    }

    public List<SteelFeature> getSteelFeaturesByType(SteelPart steelPart, SteelFeatureType type, ParameterContext context) {
        Set<Feature> features = steelPart.getFeatures();
        List<SteelFeature> steelFeatures = new ArrayList<>();

        // A null type returns an empty list before the features are read.
        if (type == null)
            return steelFeatures;

        if (features != null) {
            for (Feature feature : features) {

                if (feature instanceof SteelFeature) {
                    SteelFeature steelFeature = (SteelFeature) feature;

                    SteelFeatureType sfType = steelFeature.getTypeX();
                    if (type == sfType) {
                        steelFeatures.add(steelFeature);
                    }
                }

            }
        }

        return steelFeatures;
    }

    /**
     * Shared toolbox instances, resolved once when the class is initialized and used by the
     * compensated length and width methods.
     */
    private static final AssemblyNodeToolBox assyTB = (AssemblyNodeToolBox)ToolBox.getInstance(AssemblyNodeToolBox.class);
    private static final PartToolBox partTB = (PartToolBox)ToolBox.getInstance(PartToolBox.class);

    /**
     * Computes the primary (X) length after assembly shrinkage. A non-null aNode replaces the
     * parent lookup.
     */
    public LengthMeasure getCompensatedLength(SteelPart part, AssemblyNode aNode, ParameterContext context) {

        AssemblyNode parentAssembly = aNode == null ? getParent(part, AssemblyNode.class) : aNode;
        // The same exception is raised when the assembly exists but has no fabrication method,
        // although the message only mentions a missing parent.
        if (parentAssembly == null || parentAssembly.getFabricationMethod() == null)
            throw new IllegalArgumentException("Part "+part.getCommonName()+" has no parent assembly node!");

        Map<ShrinkageRuleSetToolBox.Params, ShrinkageResult> partShrinkageValues =
                assyTB.computeTotalShrinkage(parentAssembly, null);

        LengthMeasure length = partTB.getPrimaryLength(part, null);

        return getCompensatedValue(length, partShrinkageValues, Vectors.Coordinate.X);
    }

    /**
     * Overload for callers that already hold a shrinkage map, such as one returned by
     * getShrinkageValues, so the totals are not computed again.
     */
    public LengthMeasure getCompensatedLength(SteelPart part, Map<ShrinkageRuleSetToolBox.Params, ShrinkageResult> partShrinkageValues, ParameterContext context) {

        LengthMeasure length = partTB.getPrimaryLength(part, null);

        return getCompensatedValue(length, partShrinkageValues, Vectors.Coordinate.X);
    }

    /**
     * Width counterpart of getCompensatedLength: it uses the secondary length and the Second, or
     * Y, entries of the map.
     */
    public LengthMeasure getCompensatedWidth(SteelPart part,  AssemblyNode aNode, ParameterContext context) {

        AssemblyNode parentAssembly = aNode == null ? getParent(part, AssemblyNode.class) : aNode;
        if (parentAssembly == null || parentAssembly.getFabricationMethod() == null)
            throw new IllegalArgumentException("Part "+part.getCommonName()+" has no parent assembly node!");

        Map<ShrinkageRuleSetToolBox.Params, ShrinkageResult> partShrinkageValues =
                assyTB.computeTotalShrinkage(parentAssembly, null);

        LengthMeasure width = partTB.getSecondaryLength(part, null);

        return getCompensatedValue(width, partShrinkageValues, Vectors.Coordinate.Y);
    }

    public LengthMeasure getCompensatedWidth(SteelPart part, Map<ShrinkageRuleSetToolBox.Params, ShrinkageResult> partShrinkageValues, ParameterContext context) {

        LengthMeasure width = partTB.getSecondaryLength(part, null);

        return getCompensatedValue(width, partShrinkageValues, Vectors.Coordinate.Y);
    }

    // the part's extent under the shrinkage of the assembly, as the assembly's distorted extent
    public LengthMeasure getDistortedLength(SteelPart part, AssemblyNode aNode, ParameterContext context) {
        // The distorted length is simply the compensated length, computed with the same assembly
        // and with the same exceptions.
        return getCompensatedLength(part, aNode, context);
    }

    public LengthMeasure getDistortedWidth(SteelPart part, AssemblyNode aNode, ParameterContext context) {
        return getCompensatedWidth(part, aNode, context);
    }

    /**
     * Applies value × scaling + (excess + negative excess + insert), reading the Prim entries for
     * X and the Second entries for any other coordinate.
     */
    private LengthMeasure getCompensatedValue(LengthMeasure value,  Map<ShrinkageRuleSetToolBox.Params, ShrinkageResult> partShrinkageValues, Vectors.Coordinate coordinate) {

        boolean isX = Vectors.Coordinate.X == coordinate;

        ShrinkageResult shrScalingResult = partShrinkageValues.get(
                isX ? ShrinkageRuleSetToolBox.Params.ShrscalingPrim : ShrinkageRuleSetToolBox.Params.ShrscalingSecond);
        // Missing entries are neutral: scaling defaults to 1 and each additive term to 0, so an
        // empty map returns the input length unchanged.
        double shrScaling = shrScalingResult == null ? 1.0 : shrScalingResult.getResult().doubleValue();

        ShrinkageResult shrExcessResult = partShrinkageValues.get(
                isX ? ShrinkageRuleSetToolBox.Params.ShrexcessPrim : ShrinkageRuleSetToolBox.Params.ShrexcessSecond);
        double shrExcess = shrExcessResult == null ? 0.0 : shrExcessResult.getResult().doubleValue();

        ShrinkageResult shrExcessNegResult = partShrinkageValues.get(
                isX ? ShrinkageRuleSetToolBox.Params.ShrexcessNegPrim : ShrinkageRuleSetToolBox.Params.ShrexcessNegSecond);
        double shrExcessNeg = shrExcessNegResult == null ? 0.0 : shrExcessNegResult.getResult().doubleValue();

        ShrinkageResult shrInsertResult = partShrinkageValues.get(
                isX ? ShrinkageRuleSetToolBox.Params.ShrinsertPrim : ShrinkageRuleSetToolBox.Params.ShrinsertSecond);
        double shrInsert = shrInsertResult == null ? 0.0 : shrInsertResult.getResult().doubleValue();

        // When scaling equals 1 within epsilon and the additive terms sum to zero, the original
        // value is returned as a new LengthMeasure without any arithmetic.
        if (NumberHelper.epsilonEquals(1.0, shrScaling)) {
            if (NumberHelper.isZero(shrExcess + shrExcessNeg + 1.0 * shrInsert)) {
                return LengthMeasure.valueOf(value.doubleValue());
            }
        }

        // Example: a length of 10000 with scaling 1.001, excess 5, negative excess -2 and insert 3
        // gives 10000 × 1.001 + (5 − 2 + 3) = 10010 + 6 = 10016.
        return LengthMeasure.valueOf(value.doubleValue() * shrScaling + (shrExcess + shrExcessNeg + 1.0 * shrInsert));
    }

    /**
     * Complement to getMarkings. It selects by the MARKING type rather than by the Marking class
     * and keeps only features with neither shape.
     */
    public List<SteelFeature> getTextMarkings(SteelPart steelPart, ParameterContext context) {

        Set<Feature> features = steelPart.getFeatures();

        List<SteelFeature> textMarkings = new ArrayList<>();
        if (features != null) {
            Iterator<Feature> iterator = features.iterator();
            while (iterator.hasNext()) {

                Feature feature = iterator.next();

                // Text markings are markings without shape and manufacturing shape.
                if (feature instanceof SteelFeature) {
                    SteelFeature steelFeature = (SteelFeature) feature;

                    SteelFeatureType sfType = steelFeature.getTypeX();
                    if (SteelFeatureType.MARKING == sfType ) {

                        if (steelFeature.getShape() == null && steelFeature.getManufacturingShape() == null) {
                            textMarkings.add(steelFeature);
                        }
                    }
                }

            }
        }
        return textMarkings;
    }

    /**
     * @param steelPart a Plate or Profile, that is a {@link PlateWrapper} or a {@link ProfileWrapper}
     * @param otherPartPOID a POID pointing to the other Part that this part is possibly connected to
     * @param context unused
     * @return whether <code>steelPart</code> is connected to <code>otherPart</code>
     */
    public boolean isConnected(SteelPart steelPart, POID<? extends SteelPart> otherPartPOID, ParameterContext context) {
        // Only the shaped markings from getMarkings are checked, so text markings never establish
        // a connection.
        List<Marking> markings = getMarkings(steelPart, context);
        for ( Marking sf : markings) {
            // TODO: extraire le nom de l'other part du nom de la feature?

            boolean isStiffenerProfile = "STIFFENER".equals(sf.getDesignation()) && otherPartPOID.isA(Profile.class);
            boolean isPlate = "PANEL".equals(sf.getDesignation()) && otherPartPOID.isA(Plate.class);

            if (isStiffenerProfile || isPlate) {
                List<KeyValue> parameters = sf.getParameters() == null ? null : sf.getParameters().getParameters();
                String parentName = null;
                String name = null;
                if (parameters != null) {
                    for (KeyValue parameter : parameters) {
                        // Either attribute key supplies the parent name. A later key overwrites an
                        // earlier value until both names are known.
                        switch (parameter.getKey()) {
                            case "MARKING_ATTRI":
                            case "MARKING_ATTRI_SB":
                                parentName = parameter.getValue();
                                break;
                            case "MARKING_NAME":
                                name = parameter.getValue();
                                break;
                        }
                        // This break leaves only the parameter loop, once both names are set.
                        if (parentName != null && name != null)
                            break;
                    }
                }

                // Both the parent name and the object name of otherPartPOID must match. A name
                // that was not found stays null, so equals returns false and the next marking is
                // tried.
                if (otherPartPOID.getParentName().equals(parentName) && otherPartPOID.getObjectName().equals(name))
                    return true;
            }
        }

        return false;
    }

    public List<Contour> getInternalContours(SteelPart part, boolean useManufacturingGeometry) {
        // Cutouts are collected by class through getInteriorCutouts, with no context.
        List<InteriorCutout> features = getInteriorCutouts(part, null);
        return getInternalContours(features, useManufacturingGeometry);
    }

    /**
     * @param interiorCutout given from the features of a plate or profile
     * @param useManufacturingGeometry whether manufacturing geometry is used instead of design geometry
     * @return the internal {@link org.bradetia.binding.erm.Contour} of given {@link org.bradetia.binding.erm.Plate} or {@link org.bradetia.binding.erm.Profile}
     */
    public static List<Contour> getInternalContours(List<InteriorCutout> interiorCutout, boolean useManufacturingGeometry) {

        List<Contour> featureContours = new ArrayList<>();

        if (CollectionsHelper.isNotEmpty(interiorCutout)) {
            for ( InteriorCutout feature : interiorCutout) {

                // Only curve geometries produce contours. Null or non-curve shapes and null
                // extraction results are dropped, so the list can be shorter than the input.
                Geometry geom = useManufacturingGeometry ? feature.getManufacturingShape() : feature.getShape();
                if (geom instanceof CurveGeometry) {

                    Contour featureContour = extractContourFromErmGeometry(geom);
                    if (featureContour != null) {
                        featureContours.add(featureContour);
                    }
                }
            }
        }
        return featureContours;
    }


    public List<Contour> getMarkingContours(SteelPart part, boolean useManufacturingGeometry) {
        // Uses the shaped markings from getMarkings. A marking can still yield no contour if the
        // shape chosen by useManufacturingGeometry is missing or is not a curve.
        List<Marking> features = getMarkings(part, null);
        return getMarkingContours(features, useManufacturingGeometry);
    }

    protected List<Contour> getMarkingContours(List<Marking> markings, boolean useManufacturingGeometry) {

        List<Contour> featureContours = new ArrayList<>();

        if (CollectionsHelper.isNotEmpty(markings)) {
            for (Marking markingFeature : markings) {

                // Same selection as getInternalContours: the manufacturing or design shape is
                // chosen per marking, and only curves are converted.
                Geometry geom = useManufacturingGeometry ? markingFeature.getManufacturingShape() : markingFeature.getShape();
                if (geom instanceof CurveGeometry) {

                    Contour featureContour = extractContourFromErmGeometry(geom);
                    if (featureContour != null) {
                        featureContours.add(featureContour);
                    }
                }
            }
        }
        return featureContours;
    }

    /**
     * Returns banks information from the ship hull side.
     * @param part Steel part.
     * @param context parameter context
     * @return banks information on ship hull side.
     */
    public String getShipSideOfThicknessValue(SteelPart part, ParameterContext context) {
        // A side returned by getSide takes precedence. Only a null result falls back to the centre
        // of gravity.
        String side = getSide(part, context);

        if(side==null){
            Point cog=part.getCog();
            Double[] coordinates=cog.getValue();
            // If the point has no coordinates, side stays null and null is returned.
            if(coordinates!=null){
                // The fallback uses the y coordinate with a 1E-6 tolerance: |y| below it gives
                // "SP", y above it gives "P", and anything else gives "S". For example, y = 2.5
                // gives "P", y = -0.0000001 gives "SP" and y = -3 gives "S". A y of exactly 1E-6
                // passes neither test and gives "S".
                if(Math.abs(coordinates[1])<1E-6) {
                    side = "SP";
                } else {
                    side = coordinates[1]>1E-6 ? "P" : "S";
                }
            }
        }

        return side;
    }


}
