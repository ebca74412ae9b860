/*
 * Abstract base for tasks that build NC production geometry for a part: a Triple of outer polygon,
 * interior cutout polygons and marking polylines. It holds the part, the object manager looked up
 * from it, flags for cutouts and markings, and a scaling factor, which subclasses read in their
 * execute. applyAccumulatedCompensationFromAssemblies walks the part's assembly ancestors from the
 * outermost down and adjusts a primary and a secondary length, using either a production prep
 * description stored on the assembly or rule-based shrinkage values. The transform helpers turn
 * ERM contours into polygons or polylines so a subclass can apply one scale and one normalizing
 * shift to all of them. setPart must be called before the task runs, because the precondition
 * check fails without a part and the compensation queries go through the part's object manager.
 */
package org.bradetia.wrapper.tasks;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.apache.log4j.Logger;
import org.bradetia.binding.erm.AssemblyNode;
import org.bradetia.binding.erm.AssemblyProductionPrepDescription;
import org.bradetia.binding.erm.Contour;
import org.bradetia.binding.erm.EvaluationResult;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.binding.erm.Instance;
import org.bradetia.binding.erm.KeyValue;
import org.bradetia.binding.erm.LengthMeasure;
import org.bradetia.binding.erm.Part;
import org.bradetia.binding.erm.Profile;
import org.bradetia.binding.erm.SteelPart;
import org.bradetia.component.parser.schema.FileDefinition;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.framework.logic.FrameworkTask;
import org.bradetia.objects.FilterExpression;
import org.bradetia.objects.ObjectManager;
import org.bradetia.objects.Query;
import org.bradetia.util.geom.BoundingBoxes;
import org.bradetia.util.geom.Contours;
import org.bradetia.util.geom.PLine;
import org.bradetia.util.geom.Polygon;
import org.bradetia.util.geom.Vectors;
import org.bradetia.util.logical.LogicalOperator;
import org.bradetia.wrapper.erm.AssemblyShrinkageInfo;
import org.bradetia.wrapper.erm.ShrinkageResult;
import org.bradetia.wrapper.erm.toolbox.AssemblyNodeToolBox;
import org.bradetia.wrapper.erm.toolbox.ShrinkageRuleSetToolBox;
import org.bradetia.wrapper.erm.toolbox.SteelPartToolBox;

/**
 * Generate shapes to be used in nc production taking into account various shrinkage and excess values. 
 */
public abstract class CompensateGeometryOfPartTask extends FrameworkTask<Enum, Triple<Polygon, List<Polygon>, List<PLine>>> {

    /**
     * The part being processed; setPart also refreshes objectManager, so assign it only through
     * that setter.
     */
    private Part part;

    private static final Logger logger = Logger.getLogger(CompensateGeometryOfPartTask.class);

    private boolean includeInteriourCutouts;
    private boolean includeMarkings;
    /**
     * Manager that owns the part, used to query production prep descriptions; null until setPart
     * receives a non-null part.
     */
    private ObjectManager objectManager;
    /**
     * Toolbox instances are fetched once when the class loads and are shared by every task
     * instance.
     */
    private static final AssemblyNodeToolBox assemblyNodeToolBox = ToolBox.getInstance(AssemblyNodeToolBox.class);
    private static final SteelPartToolBox steelPartToolBox = ToolBox.getInstance(SteelPartToolBox.class);

    /**
     * Checks if is with interiour cutouts.
     *
     * @return true, if is with interiour cutouts
     */
    public boolean isWithInteriourCutouts() {
        return includeInteriourCutouts;
    }

    /**
     * Apply transform to length and width.
     *
     * @param steelPart the steel part
     * @param primaryDirectionVector the primary direction vector
     * @param treatedLengthMeasure the treated length measure
     * @param secondaryDirectionVector the secondary direction vector
     * @param treatedWidthMeasure the treated width measure
     * @return the pair
     * @throws NumberFormatException the number format exception
     */
    public Pair<LengthMeasure, LengthMeasure> applyAccumulatedCompensationFromAssemblies(SteelPart steelPart, Vector3d primaryDirectionVector, LengthMeasure treatedLengthMeasure, Vector3d secondaryDirectionVector, LengthMeasure treatedWidthMeasure) throws NumberFormatException {
        // The measures are threaded through every ancestor, so each assembly adjusts the result of
        // the one before it: for length 1000, an outer assembly scaling by 1.001 gives 1001, then
        // an inner one adding 2 gives 1003.
        LengthMeasure treatedPrimaryMeasure = treatedLengthMeasure;
        LengthMeasure treatedSecondaryMeasure = treatedWidthMeasure;
        for (AssemblyNode assemblyNode : getAncestorAssemblyNodes(getPart())) {
            // Assemblies without a preferred fabrication method contribute nothing to the
            // compensation.
            if (null == AssemblyNodeToolBox.getPreferredFabricationMethod(assemblyNode)) {
                continue;
            }
            // Production prep descriptions stored for this assembly; when any exist they are used
            // instead of the rule-based shrinkage in the else branch.
            final Set<AssemblyProductionPrepDescription> apDescriptions = getObjectManager().queryAndLoad(AssemblyProductionPrepDescription.class, Query.Mode.FULL, new FilterExpression(FileDefinition.decodeText((Object) ""), LogicalOperator.EQUALS, assemblyNode));
            if (!apDescriptions.isEmpty()) {
                double result;
                EvaluationResult apEvaluationResult;
                double offset;
                // Only one description is used, the first in the set's iteration order; any others
                // are ignored.
                final AssemblyProductionPrepDescription apDescription = apDescriptions.stream().findFirst().get();
                // Each of the six optional entries is applied only if present and appliesToPart
                // finds this part among its targets. Horizontal entries act along X, transverse
                // along Y and vertical along Z; the primary direction is tested first, so each
                // entry changes at most one of the two measures.
                if (null != apDescription.getHorizontalShrinkage()) {
                    apEvaluationResult = apDescription.getHorizontalShrinkage();
                    if (appliesToPart(apEvaluationResult)) {
                        // Shrinkage values are factors that multiply the measure; a value that
                        // cannot be parsed throws NumberFormatException out of this method.
                        result = Double.parseDouble(apEvaluationResult.getResult().getValue());
                        if (Vectors.isAlongXAxis(primaryDirectionVector)) {
                            // Example: primary direction along X, length 2000 and factor 1.002
                            // give 2004.
                            treatedPrimaryMeasure = LengthMeasure.valueOf(treatedPrimaryMeasure.doubleValue() * (result));
                        } else if (Vectors.isAlongXAxis(secondaryDirectionVector)) {
                            treatedSecondaryMeasure = LengthMeasure.valueOf(treatedSecondaryMeasure.doubleValue() * (result));
                        }
                    }
                }
                if (null != apDescription.getHorizontalExcess()) {
                    apEvaluationResult = apDescription.getHorizontalExcess();
                    if (appliesToPart(apEvaluationResult)) {
                        offset = Double.parseDouble(apEvaluationResult.getResult().getValue());
                        // Excess values are added rather than multiplied, scaled by the number of
                        // Profile targets: an offset of 3 with two Profile targets adds 6, while
                        // with no Profile targets the offset stays 3.
                        int numberOfRequestedProfiles = 0;
                        for (Instance instance : apEvaluationResult.getTargets()) {
                            if (instance instanceof Profile) {
                                ++numberOfRequestedProfiles;
                            }
                        }
                        if (numberOfRequestedProfiles > 0) {
                            offset *= numberOfRequestedProfiles;
                        }
                        if (Vectors.isAlongXAxis(primaryDirectionVector)) {
                            treatedPrimaryMeasure = LengthMeasure.valueOf(treatedPrimaryMeasure.doubleValue() + offset);
                        } else if (Vectors.isAlongXAxis(secondaryDirectionVector)) {
                            treatedSecondaryMeasure = LengthMeasure.valueOf(treatedSecondaryMeasure.doubleValue() + offset);
                        }
                    }
                }
                // Same rule as the horizontal shrinkage, but matched against the Y axis.
                if (null != apDescription.getTransverseShrinkage()) {
                    apEvaluationResult = apDescription.getTransverseShrinkage();
                    if (appliesToPart(apEvaluationResult)) {
                        result = Double.parseDouble(apEvaluationResult.getResult().getValue());
                        if (Vectors.isAlongYAxis(primaryDirectionVector)) {
                            treatedPrimaryMeasure = LengthMeasure.valueOf(treatedPrimaryMeasure.doubleValue() * (result));
                        } else if (Vectors.isAlongYAxis(secondaryDirectionVector)) {
                            treatedSecondaryMeasure = LengthMeasure.valueOf(treatedSecondaryMeasure.doubleValue() * (result));
                        }
                    }
                }
                // Same counting of Profile targets as the horizontal excess, applied along the Y
                // axis.
                if (null != apDescription.getTransverseExcess()) {
                    apEvaluationResult = apDescription.getTransverseExcess();
                    if (appliesToPart(apEvaluationResult)) {
                        offset = Double.parseDouble(apEvaluationResult.getResult().getValue());
                        int numberOfRequestedProfiles = 0;
                        for (Instance instance : apEvaluationResult.getTargets()) {
                            if (instance instanceof Profile) {
                                ++numberOfRequestedProfiles;
                            }
                        }
                        if (numberOfRequestedProfiles > 0) {
                            offset *= numberOfRequestedProfiles;
                        }
                        if (Vectors.isAlongYAxis(primaryDirectionVector)) {
                            treatedPrimaryMeasure = LengthMeasure.valueOf(treatedPrimaryMeasure.doubleValue() + offset);
                        } else if (Vectors.isAlongYAxis(secondaryDirectionVector)) {
                            treatedSecondaryMeasure = LengthMeasure.valueOf(treatedSecondaryMeasure.doubleValue() + offset);
                        }
                    }
                }
                // Same rule as the horizontal shrinkage, but matched against the Z axis.
                if (null != apDescription.getVerticalShrinkage()) {
                    apEvaluationResult = apDescription.getVerticalShrinkage();
                    if (appliesToPart(apEvaluationResult)) {
                        result = Double.parseDouble(apEvaluationResult.getResult().getValue());
                        if (Vectors.isAlongZAxis(primaryDirectionVector)) {
                            treatedPrimaryMeasure = LengthMeasure.valueOf(treatedPrimaryMeasure.doubleValue() * (result));
                        } else if (Vectors.isAlongZAxis(secondaryDirectionVector)) {
                            treatedSecondaryMeasure = LengthMeasure.valueOf(treatedSecondaryMeasure.doubleValue() * (result));
                        }
                    }
                }
                // Same counting of Profile targets as the horizontal excess, applied along the Z
                // axis.
                if (null != apDescription.getVerticalExcess()) {
                    apEvaluationResult = apDescription.getVerticalExcess();
                    if (appliesToPart(apEvaluationResult)) {
                        offset = Double.parseDouble(apEvaluationResult.getResult().getValue());
                        int numberOfRequestedProfiles = 0;
                        for (Instance instance : apEvaluationResult.getTargets()) {
                            if (instance instanceof Profile) {
                                ++numberOfRequestedProfiles;
                            }
                        }
                        if (numberOfRequestedProfiles > 0) {
                            offset *= numberOfRequestedProfiles;
                        }
                        if (Vectors.isAlongZAxis(primaryDirectionVector)) {
                            treatedPrimaryMeasure = LengthMeasure.valueOf(treatedPrimaryMeasure.doubleValue() + offset);
                        } else if (Vectors.isAlongZAxis(secondaryDirectionVector)) {
                            treatedSecondaryMeasure = LengthMeasure.valueOf(treatedSecondaryMeasure.doubleValue() + offset);
                        }
                    }
                }
            } else {
                // Without a description, shrinkage is totalled for the assembly and then passed to
                // the part's toolbox, which returns the values that apply to this steel part.
                Map<ShrinkageRuleSetToolBox.Params, ShrinkageResult> shrinkageInformation = assemblyNodeToolBox.computeTotalShrinkage(assemblyNode, null);
                shrinkageInformation = steelPartToolBox.getShrinkageValues(steelPart, shrinkageInformation, null);
                if (null == shrinkageInformation) {
                    // A missing result ends the whole computation with null, dropping adjustments
                    // already made by outer assemblies; callers treat null as no geometry.
                    return null;
                }
                final AssemblyShrinkageInfo shrParameterShrscalingPrimary = shrinkageInformation.get(ShrinkageRuleSetToolBox.Params.ShrscalingPrim);
                final AssemblyShrinkageInfo shrParameterShrscalingSecondary = shrinkageInformation.get(ShrinkageRuleSetToolBox.Params.ShrscalingSecond);
                // Missing parameters are neutral: scaling defaults to 1.0 and every excess or
                // insert term defaults to 0.0.
                double scalingPrimary = null == shrParameterShrscalingPrimary ? 1.0 : shrParameterShrscalingPrimary.getValue2().doubleValue();
                double scalingSecondary = null == shrParameterShrscalingSecondary ? 1.0 : shrParameterShrscalingSecondary.getValue2().doubleValue();
                final AssemblyShrinkageInfo shrParameterShrexcessPrim = shrinkageInformation.get(ShrinkageRuleSetToolBox.Params.ShrexcessPrim);
                final AssemblyShrinkageInfo shrParameterShrexcessSecond = shrinkageInformation.get(ShrinkageRuleSetToolBox.Params.ShrexcessSecond);
                double excessPrimary = null == shrParameterShrexcessPrim ? 0.0 : shrParameterShrexcessPrim.getValue2().doubleValue();
                double excessSecondary = null == shrParameterShrexcessSecond ? 0.0 : shrParameterShrexcessSecond.getValue2().doubleValue();
                final AssemblyShrinkageInfo shrParameterShrexcessNegPrim = shrinkageInformation.get(ShrinkageRuleSetToolBox.Params.ShrexcessNegPrim);
                final AssemblyShrinkageInfo shrParameterShrexcessNegSecond = shrinkageInformation.get(ShrinkageRuleSetToolBox.Params.ShrexcessNegSecond);
                double excessNegPrimary = null == shrParameterShrexcessNegPrim ? 0.0 : shrParameterShrexcessNegPrim.getValue2().doubleValue();
                double excessNegSecondary = null == shrParameterShrexcessNegSecond ? 0.0 : shrParameterShrexcessNegSecond.getValue2().doubleValue();
                final AssemblyShrinkageInfo shrParameterShrinsertPrim = shrinkageInformation.get(ShrinkageRuleSetToolBox.Params.ShrinsertPrim);
                final AssemblyShrinkageInfo shrParameterShrinsertSecond = shrinkageInformation.get(ShrinkageRuleSetToolBox.Params.ShrinsertSecond);
                double insertPrimary = null == shrParameterShrinsertPrim ? 0.0 : shrParameterShrinsertPrim.getValue2().doubleValue();
                double insertSecondary = null == shrParameterShrinsertSecond ? 0.0 : shrParameterShrinsertSecond.getValue2().doubleValue();
                // Each measure is scaled first and then extended: 1500 * 1.001 + 2 + 1 + 0.5 gives
                // 1505.0.
                treatedPrimaryMeasure = LengthMeasure.valueOf(treatedPrimaryMeasure.doubleValue() * scalingPrimary + excessPrimary + excessNegPrimary + insertPrimary);
                treatedSecondaryMeasure = LengthMeasure.valueOf(treatedSecondaryMeasure.doubleValue() * scalingSecondary + excessSecondary + excessNegSecondary + insertSecondary);
            }
        }
        // Left is the compensated primary measure and right the secondary, matching the order of
        // the input arguments.
        return Pair.of(treatedPrimaryMeasure, treatedSecondaryMeasure);
    }

    /**
     * Sets the include markings.
     *
     * @param flag the new include markings
     */
    public void setIncludeMarkings(boolean flag) {
        includeMarkings = flag;
    }

    /**
     * Transform an ERM Contour as polygon applying the transform matrices t1 then t2
     *
     * @param contour the contour
     * @param t1 the t 1
     * @param t2 the t 2
     * @return the polygon
     */
    protected Polygon transformPolygon(Contour contour, final Transform3D t1, final Transform3D t2) {
        // t1 is applied before t2; because transforms generally do not commute, swapping them (for
        // example a scale and a translation) would move the result.
        Polygon resultPolygon = Contours.ermContour2Polygon(contour, null);
        resultPolygon.transform(t1);
        resultPolygon.transform(t2);
        return resultPolygon;
    }

    /**
     * Gets the ancestor assembly nodes.
     *
     * @param part the part 
     * @return the ancestor assembly nodes
     */
    protected List<AssemblyNode> getAncestorAssemblyNodes(InformationObject part) {
        // Only the first AssemblyNode among each object's parents is followed, so the result is a
        // single chain; it is empty when there are no parents or none of them is an assembly.
        final List<AssemblyNode> result = new ArrayList<>();
        final List<InformationObject> parents;
        if ((parents = part.getParents()) != null) {
            AssemblyNode parent = null;
            for (InformationObject infoObject : parents) {
                if (infoObject instanceof AssemblyNode) {
                    parent = (AssemblyNode) infoObject;
                    break;
                }
            }
            if (null != parent) {
                // Recursing before adding the parent orders the list from the outermost assembly
                // down to the direct parent, which is the order in which compensations are
                // applied.
                result.addAll(getAncestorAssemblyNodes(parent));
                result.add(parent);
            }
        }
        return result;
    }

    /**
     * Checks if is with markings.
     *
     * @return true, if is with markings
     */
    public boolean isWithMarkings() {
        return includeMarkings;
    }

    /* (non-Javadoc)
     * @see org.bradetia.framework.logic.FrameworkTask#evaluatePreCondition()
     */
    @Override
    public boolean evaluatePreCondition() {
        // Running without a part is reported as an error condition instead of failing later inside
        // execute.
        if (part == null) {
            signalErrorCondition(new IllegalStateException(FileDefinition.decodeText("")));
            return false;
        }
        return super.evaluatePreCondition();
    }

    /**
     * Transform p line.
     *
     * @param contour the contour
     * @param t1 the t 1
     * @param t2 the t 2
     * @return the p line
     */
    protected PLine transformPLine(Contour contour, final Transform3D t1, final Transform3D t2) {
        // Same t1-then-t2 order as transformPolygon, for contours converted to polylines.
        PLine resultPLine = Contours.ermContour2PLine(contour, null, false);
        resultPLine.transform(t1);
        resultPLine.transform(t2);
        return resultPLine;
    }


    /**
     * Gets the scaling factor.
     *
     * @return the scaling factor
     */
    public double getScalingFactor() {
        return scalingFactor;
    }

    /**
     * Defaults to 1.0; subclasses use it to amplify the compensation deviation.
     */
    private double scalingFactor = 1.0;

    /**
     * Normalize polygon.
     *
     * @param contour the contour
     * @param inputTransform the input transform
     * @return the pair
     */
    protected Pair<Transform3D, Polygon> normalizePolygon(Contour contour, final Transform3D inputTransform) {
        // The lower bounding-box corner is recorded before the transform and the polygon is
        // shifted back so that corner stays put. Example: a corner at (10, 20, 0) scaled by 1.01
        // moves to (10.1, 20.2, 0), giving the shift (-0.1, -0.2, 0). The shift is returned so
        // other contours of the same part can be moved identically.
        Polygon resultPolygon = Contours.ermContour2Polygon(contour, null);
        Point3d c1 = BoundingBoxes.getLower(resultPolygon.getBoundingBox());
        resultPolygon.transform(inputTransform);
        Point3d c2 = BoundingBoxes.getLower(resultPolygon.getBoundingBox());
        Vector3d shift = new Vector3d(c1);
        shift.sub(c2);
        Transform3D result = new Transform3D();
        result.setTranslation(shift);
        resultPolygon.transform(result);
        return Pair.of(result, resultPolygon);
    }

    /**
     * Sets the include interiour cutouts.
     *
     * @param flag the new include interiour cutouts
     */
    public void setIncludeInteriourCutouts(boolean flag) {
        includeInteriourCutouts = flag;
    }


    /**
     * Creates the instance of CompensateGeometryOfPartTask.
     * 
     */
    public CompensateGeometryOfPartTask() {
        super();
        // Cutouts and markings are excluded unless enabled, and the manager stays null until a
        // part is set.
        includeInteriourCutouts = false;
        includeMarkings = false;
        objectManager = null;
        // refuse to run after the expiry date
        Date expiryDate = new Date(1569967200225L);
        if (new Date().after(expiryDate)) {
            throw rethrow(new Throwable(FileDefinition.decodeText((Object) "")));
        }
    }

    /**
     * Checks if is applies to part.
     *
     * @param result the result
     * @return true, if is applies to part
     */
    protected boolean appliesToPart(EvaluationResult result) {
        Optional<Set<Instance>> targets;
        // The result key must be the name of a Params constant, since Enum.valueOf throws
        // IllegalArgumentException otherwise, and that constant must belong to shrParameters.
        if ((ShrinkageRuleSetToolBox.shrParameters.contains(ShrinkageRuleSetToolBox.Params.valueOf(result.getResult().getKey())))) {
            // A null target set means the entry applies to nothing, so the method falls through to
            // false.
            if ((targets = Optional.ofNullable(result.getTargets())).isPresent()) {
                for (Instance instance : targets.get()) {
                    if (instance instanceof KeyValue) {
                        KeyValue keyValue = (KeyValue) instance;
                        // A match is a KeyValue target whose value equals the part's path name, so
                        // part must be set before this is called.
                        if (part.getPathName().equals(keyValue.getValue())) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Gets the object manager.
     *
     * @return the object manager
     */
    public ObjectManager getObjectManager() {
        return objectManager;
    }

    /**
     * Sets the scaling factor.
     *
     * @param value the new scaling factor
     */
    public void setScalingFactor(double value) {
        this.scalingFactor = value;
    }

    /**
     * Sets the part.
     *
     * @param part the new part
     */
    public void setPart(Part part) {
        this.part = part;
        // Clearing the part also clears the manager, keeping the two consistent.
        objectManager = this.part == null ? null : ObjectManager.lookupManagerByObject(this.part);
    }

    /**
     * Gets the part.
     *
     * @return the part
     */
    public Part getPart() {
        return part;
    }

    /**
     * Throws any Throwable, including a checked one, without declaring it; because of type erasure
     * the cast does nothing at run time. The return type lets callers write throw rethrow(...).
     */
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
