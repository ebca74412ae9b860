/*
 * Computes a 2D affine transform that scales a plate's first manufacturing contour by shrinkage
 * and excess values taken from the production-prep descriptions of the assembly nodes above it.
 * execute walks the ancestor chain from collectAncestorNodes, root first. For each node with a
 * fabrication method it applies one prep's horizontal, transverse and vertical values to the
 * plate's primary or secondary length, whichever lies along the matching world axis: shrinkage
 * factors multiply and excess values add. hasPlateTarget admits a value only when the plate is
 * named among its targets. The ratios of adjusted to original lengths become the scale, and a
 * translation keeps the contour's lower-left bounding corner in place. setPlate must be called
 * before the task runs; setScalingFactor can amplify the deviation from unit scale.
 */
package org.bradetia.wrapper.tasks;

import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.AssemblyNode;
import org.bradetia.binding.erm.AssemblyProductionPrepDescription;
import org.bradetia.binding.erm.Contour;
import org.bradetia.binding.erm.CurveGeometry;
import org.bradetia.binding.erm.EvaluationResult;
import org.bradetia.binding.erm.Geometry;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.binding.erm.Instance;
import org.bradetia.binding.erm.KeyValue;
import org.bradetia.binding.erm.LengthMeasure;
import org.bradetia.binding.erm.Plate;
import org.bradetia.binding.erm.PlateType;
import org.bradetia.binding.erm.Profile;
import org.bradetia.component.parser.schema.ObjectFactory;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.framework.logic.FrameworkTask;
import org.bradetia.objects.FilterExpression;
import org.bradetia.objects.ObjectManager;
import org.bradetia.objects.Query;
import org.bradetia.util.NumberHelper;
import org.bradetia.util.geom.PathGeometry;
import org.bradetia.util.geom.Vectors;
import org.bradetia.util.logical.LogicalOperator;
import org.bradetia.wrapper.ObjectEvent;
import org.bradetia.wrapper.erm.toolbox.PlateToolBox;
import org.bradetia.wrapper.erm.toolbox.ShrinkageRuleSetToolBox;

public class ComputeShrinkageTransformTask extends FrameworkTask<Enum, AffineTransform> {
    /**
     * The default of -1 means no amplification; execute uses this value only when it is above 1,
     * as a multiplier of each nonzero deviation from unit scale.
     */
    private double scalingFactor = (double)-1;
    /**
     * The plate whose contour is transformed; evaluatePreCondition rejects a null plate before
     * execute runs.
     */
    private Plate plate;
    private static final Logger logger = Logger.getLogger(ComputeShrinkageTransformTask.class);

    public void setPlate(Plate plate) {
        this.plate = plate;
    }

    public void execute() {
        // The instanceof test is false for null, so a missing plate also returns here; bracket
        // plates and null plates end the task without setting a result.
        if(!(plate instanceof Plate) || PlateType.BRACKET_PLATE.equals(plate.getTypeX())){
            return;
        }

        ObjectManager objectManager = ObjectManager.lookupManagerByObject(plate);
        PlateToolBox plateToolBox = ToolBox.getInstance(PlateToolBox.class);
        // These directions decide which length each axis-bound rule changes; a length whose
        // direction lies along none of the tested axes is never adjusted.
        Vector3d primaryDirection = plateToolBox.getPrimaryDirection(plate,null);
        Vector3d secondaryDirection = plateToolBox.getSecondaryDirection(plate,null);
        LengthMeasure primaryLengthOriginal = plateToolBox.getPrimaryLength(plate,null);
        LengthMeasure secondaryLengthOriginal = plateToolBox.getSecondaryLength(plate,null);
        // The working copies collect every adjustment, while the originals are kept for the ratios
        // computed after the loop.
        LengthMeasure primaryLength = primaryLengthOriginal;
        LengthMeasure secondaryLength = secondaryLengthOriginal;


        // Ancestors arrive root first, so the topmost assembly's rules apply first. Order matters
        // because factors and offsets mix: length 1000 with shrinkage 0.999 then excess 2 gives
        // 1001, while excess first and shrinkage after gives 1000.998.
        List<AssemblyNode> ancestorNodes = collectAncestorNodes(plate);

        for (AssemblyNode ancestorNode : ancestorNodes) {
            if(ancestorNode.getFabricationMethod() != null){
                // Loads, in full mode, the prep descriptions linked to this ancestor node by the
                // filter; nodes without any are skipped.
                Set<AssemblyProductionPrepDescription> preps = objectManager.queryAndLoad(AssemblyProductionPrepDescription.class,
                        Query.Mode.FULL,
                        new FilterExpression(ObjectEvent.decodeString(""), LogicalOperator.EQUALS, ancestorNode));

                if(!preps.isEmpty()){

                    // Only one prep per node is applied, and the set's iteration order picks it
                    // when several exist.
                    AssemblyProductionPrepDescription prep = preps.stream().findFirst().get();

                    // Horizontal rules act along X. The primary direction is tested first, so when
                    // it lies along X the secondary length is left unchanged by this rule.
                    if(prep.getHorizontalShrinkage() != null){
                        EvaluationResult horizontalShrinkage = prep.getHorizontalShrinkage();
                        if(hasPlateTarget(horizontalShrinkage)){
                            // The factor is parsed from the result's string value; a value that is
                            // not a number throws NumberFormatException out of execute.
                            double shrinkage = Double.parseDouble(horizontalShrinkage.getResult().getValue());
                            if(Vectors.isAlongXAxis(primaryDirection)){
                                primaryLength = LengthMeasure.valueOf(primaryLength.doubleValue() * shrinkage);
                            } else  if(Vectors.isAlongXAxis(secondaryDirection)){
                                secondaryLength = LengthMeasure.valueOf(secondaryLength.doubleValue() * shrinkage) ;
                            }
                        }
                    }

                    if(prep.getHorizontalExcess() != null){
                        EvaluationResult horizontalExcess = prep.getHorizontalExcess();
                        if(hasPlateTarget(horizontalExcess)){
                            double excess = Double.parseDouble(horizontalExcess.getResult().getValue());

                            int profileCount = 0;

                            for(Instance instance : (Set<Instance>) (Set) horizontalExcess.getTargets()){
                                if(instance instanceof Profile){
                                    profileCount++;
                                }
                            }

                            // The excess is counted once per Profile target: excess 1.5 with three
                            // profile targets adds 4.5, and with no profile targets the raw 1.5 is
                            // added once.
                            if(profileCount>0){
                                excess = excess * profileCount;
                            }

                            if(Vectors.isAlongXAxis(primaryDirection)){
                                primaryLength = LengthMeasure.valueOf(primaryLength.doubleValue() + excess);
                            } else  if(Vectors.isAlongXAxis(secondaryDirection)){
                                secondaryLength = LengthMeasure.valueOf(secondaryLength.doubleValue() + excess) ;
                            }
                        }

                    }

                    // Transverse rules follow the same pattern as the horizontal ones, but along
                    // Y.
                    if(prep.getTransverseShrinkage() != null){
                        EvaluationResult transverseShrinkage = prep.getTransverseShrinkage();
                        if(hasPlateTarget(transverseShrinkage)){
                            double shrinkage = Double.parseDouble(transverseShrinkage.getResult().getValue());
                            if(Vectors.isAlongYAxis(primaryDirection)){
                                primaryLength = LengthMeasure.valueOf(primaryLength.doubleValue()  * shrinkage);
                            } else if(Vectors.isAlongYAxis(secondaryDirection)){
                                secondaryLength  =LengthMeasure.valueOf(secondaryLength.doubleValue()  * shrinkage) ;
                            }
                        }

                    }

                    if(prep.getTransverseExcess() != null){
                        EvaluationResult transverseExcess = prep.getTransverseExcess();
                        if(hasPlateTarget(transverseExcess)){
                            double excess = Double.parseDouble(transverseExcess.getResult().getValue());

                            int profileCount = 0;

                            for(Instance instance : (Set<Instance>) (Set) transverseExcess.getTargets()){
                                if(instance instanceof Profile){
                                    profileCount++;
                                }
                            }

                            if(profileCount>0){
                                excess = excess*profileCount;
                            }

                            if(Vectors.isAlongYAxis(primaryDirection)){
                                primaryLength = LengthMeasure.valueOf(primaryLength.doubleValue() + excess);
                            } else if(Vectors.isAlongYAxis(secondaryDirection)){
                                secondaryLength  =LengthMeasure.valueOf(secondaryLength.doubleValue() + excess) ;
                            }
                        }
                    }

                    // Vertical rules act along Z, with the primary direction again tested before
                    // the secondary.
                    if(prep.getVerticalShrinkage() != null){
                        EvaluationResult verticalShrinkage = prep.getVerticalShrinkage();
                        if(hasPlateTarget(verticalShrinkage)){
                            double shrinkage = Double.parseDouble(verticalShrinkage.getResult().getValue());
                            if(Vectors.isAlongZAxis(primaryDirection)){
                                primaryLength = LengthMeasure.valueOf(primaryLength.doubleValue() * shrinkage);
                            } else {
                                if(Vectors.isAlongZAxis(secondaryDirection)){
                                    secondaryLength = LengthMeasure.valueOf(secondaryLength.doubleValue() * shrinkage) ;
                                }
                            }
                        }
                    }

                    if(prep.getVerticalExcess() != null){
                        EvaluationResult verticalExcess = prep.getVerticalExcess();
                        if(hasPlateTarget(verticalExcess)){
                            double excess = Double.parseDouble(verticalExcess.getResult().getValue());

                            int profileCount = 0;

                            for(Instance instance : (Set<Instance>) (Set) verticalExcess.getTargets()){
                                if(instance instanceof Profile){
                                    profileCount++;
                                }
                            }

                            if(profileCount>0){
                                excess = excess*profileCount;
                            }

                            if(Vectors.isAlongZAxis(primaryDirection)){
                                primaryLength = LengthMeasure.valueOf(primaryLength.doubleValue() + excess);
                            } else {
                                if(Vectors.isAlongZAxis(secondaryDirection)){
                                    secondaryLength = LengthMeasure.valueOf(secondaryLength.doubleValue() + excess) ;
                                }
                            }
                        }
                    }
                }
            }
        }


        // Each ratio is taken against the unadjusted length and turned into a deviation: primary
        // 1000 shrunk to 998 gives 0.998, so the deviation is -0.002 after subtracting 1.
        double primaryShrakage = primaryLength.doubleValue() / primaryLengthOriginal.doubleValue();
        double  secondaryShrinkage = secondaryLength.doubleValue() / secondaryLengthOriginal.doubleValue();
        primaryShrakage -=(double)1;
        secondaryShrinkage-=(double)1;


        // A zero deviation is left untouched, and a factor of 1 or less is ignored; a factor of 2
        // turns -0.002 into -0.004.
        if(!NumberHelper.isZero(primaryShrakage)){
            if(scalingFactor > (double)1){
                primaryShrakage *= scalingFactor;
            }
        }

        if(!NumberHelper.isZero(secondaryShrinkage)){
            if(scalingFactor > (double)1){
                secondaryShrinkage *= scalingFactor;
            }
        }


        // This test uses the unamplified ratios. When both are within epsilon of 1, execute
        // returns without setting a result.
        if(NumberHelper.epsilonEquals(primaryLength.doubleValue() / primaryLengthOriginal.doubleValue(), (double)1) &&
          NumberHelper.epsilonEquals(secondaryLength.doubleValue() / secondaryLengthOriginal.doubleValue(), (double)1)){
            return;
        }

       //Build the transformation matrix and apply it to the contours of the part
        // Assumptions:
        // - Shrinkage occurs only along the X an Y-axis
        //- shrinkage factors for X and Y are not necessarily identical
        // - only one shape for a part exists

       double sx = (double)1 + primaryShrakage;
       // The primary deviation always scales the contour's X and the secondary deviation its Y,
       // whichever world axis each direction lies along.
       double sy = (double)1 + secondaryShrinkage;
       // Only the first contour is used; an empty contour list makes get(0) throw
       // IndexOutOfBoundsException.
       Contour contour = getPartContours().get(0);
       Path2D path2D = PathGeometry.createPath(contour);

        // The anchor is the minimum corner of the unscaled bounding box, which the final transform
        // keeps in place.
        Point3d pos = new Point3d(path2D.getBounds2D().getMinX(), path2D.getBounds2D().getMinY(), (double)0);

       AffineTransform transform = AffineTransform.getScaleInstance(sx,sy);
       Path2D scaledPath = (Path2D)transform.createTransformedShape(path2D);

         // Scaling about the origin shifts the contour, so this offset moves it back: minX 100
         // with sx 0.998 scales to 99.8, giving transX 0.2.
         double transX = pos.x - scaledPath.getBounds2D().getMinX();
        double transY = pos.y - scaledPath.getBounds2D().getMinY();

        AffineTransform ret = AffineTransform.getTranslateInstance(transX, transY);
        // After concatenation the combined transform maps a point p to translate(scale(p)), so the
        // scale is applied first.
        ret.concatenate(transform);

        setResult(ret);
    }

    public void setScalingFactor(double factor) {
        this.scalingFactor = factor;
    }


    /**
     * Follows only the first AssemblyNode among each object's parents and recurses upward,
     * returning the chain root first without the object itself. The list is empty when parents is
     * null or no parent is an AssemblyNode.
     */
    private List<AssemblyNode> collectAncestorNodes( InformationObject object){
        List<AssemblyNode> ret =new ArrayList<>();
        List<InformationObject> parents = object.getParents();
        if (parents != null){
            AssemblyNode parent = null;
            for (InformationObject parentObject : parents) {
                if(parentObject instanceof AssemblyNode){
                    parent = (AssemblyNode)parentObject;
                    break;
                }
            }

            if(parent != null){
                ret.addAll(collectAncestorNodes(parent));
                ret.add(parent);
            }
            return ret;
        } else {
            return ret;
        }
    }

    @Override
    public boolean evaluatePreCondition() {
        if(plate == null){
            // A missing plate is reported through signalErrorCondition, and returning false stops
            // the task before execute.
            signalErrorCondition(new IllegalStateException(ObjectFactory.decodeText("")));
            return false;
        }
        return super.evaluatePreCondition();
    }

    /**
     * Collects the contour definitions of the plate's manufacturing boundary. A null boundary list
     * or any non-curve geometry throws IllegalArgumentException, and curves whose definition is
     * null are skipped.
     */
    public List<Contour> getPartContours() {
        List<? extends Geometry> boundaryList = plate.getManufacturingBoundary();
        List<Contour> contours = new ArrayList<>();
        if(boundaryList == null){
            throw new IllegalArgumentException(ObjectEvent.decodeString("") + plate.getPathName());
        }

        for (Geometry geometry : boundaryList) {
            if(geometry instanceof CurveGeometry){
                CurveGeometry curveGeometry = (CurveGeometry)geometry;
                Contour contour = null;
                try {
                    // When reading the definition throws, the plate's related curve geometry is
                    // loaded through the project working set and the read is tried once more; a
                    // second failure propagates.
                    contour = (Contour)curveGeometry.getDefinition();
                } catch (Exception e){
                    ObjectManager.lookupManagerByObject(plate).getProjectWorkingSet().loadRelatedGeometry(plate.getPOID(),CurveGeometry.class);
                    contour = (Contour)curveGeometry.getDefinition();
                }

                if(contour != null){
                    contours.add(contour);
                }
            } else {
                throw new IllegalArgumentException(ObjectFactory.decodeText("") + ((InformationObject)plate).getCommonName());
            }
        }
        return contours;
    }

    /**
     * Returns true only when the result's key names a parameter in shrParameters and some KeyValue
     * target's value equals the plate's path name; a null target set gives false.
     */
    private boolean hasPlateTarget(EvaluationResult evaluationResult) {
        if(ShrinkageRuleSetToolBox.shrParameters.contains(ShrinkageRuleSetToolBox.Params.valueOf(evaluationResult.getResult().getKey()))){
            Optional<Set<Instance>> targetInstances = Optional.ofNullable((Set<Instance>) (Set) evaluationResult.getTargets());
            if(targetInstances.isPresent()){
                for (Instance instance : targetInstances.get()) {
                    if(instance instanceof KeyValue){
                        KeyValue keyValue = (KeyValue)instance;
                        if(plate.getPathName().equals(keyValue.getValue())){
                            return true;
                        }
                    }

                }
            }
        }
        return false;
    }

    /**
     * The expiry check runs at construction, so the task cannot be created after that moment; the
     * Throwable leaves through sneakyThrow without a throws clause.
     */
    public ComputeShrinkageTransformTask() {
        try {
            // Refuse to run after the built-in expiry date
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(ObjectEvent.decodeString(""));
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original Throwable is thrown unchanged; the
        // RuntimeException return type lets callers write throw sneakyThrow(e) and satisfy flow
        // analysis.
        throw (T) thrown;
    }
}
