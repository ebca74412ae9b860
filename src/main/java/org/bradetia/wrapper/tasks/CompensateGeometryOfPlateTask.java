/*
 * Produces compensated NC geometry for a plate. Clip plates, and bracket plates when skipping is
 * on, are left without a result. The lengths compensated by the base class become X and Y scale
 * factors, which are applied to the outer contour with normalization, and the same scale and shift
 * are applied to cutouts and markings when enabled. The result stays null if shrinkage information
 * is missing. The global toolbox calculation mode is forced to useCalcValue during the work and
 * restored afterwards.
 */
package org.bradetia.wrapper.tasks;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.media.j3d.Transform3D;
import javax.vecmath.Vector3d;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.apache.log4j.Logger;
import org.bradetia.binding.erm.Contour;
import org.bradetia.binding.erm.LengthMeasure;
import org.bradetia.binding.erm.Plate;
import org.bradetia.binding.erm.PlateType;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.util.geom.PLine;
import org.bradetia.util.geom.Polygon;
import org.bradetia.wrapper.erm.toolbox.PlateToolBox;

/**
 * The Class CompensateGeometryOfPlateTask.
 */
public class CompensateGeometryOfPlateTask extends CompensateGeometryOfPartTask {


    /**
     * Whether bracket plates are skipped; the constructor turns this on by default.
     */
    private boolean skipBrackets;

    private static final Logger logger = Logger.getLogger(CompensateGeometryOfPlateTask.class);
    private static final PlateToolBox plateToolBox = ToolBox.getInstance(PlateToolBox.class);

    /**
     * Checks if is skip brackets.
     *
     * @return the skip brackets
     */
    public boolean isSkipBrackets() {
        return skipBrackets;
    }

    /**
     * Sets the skip brackets.
     *
     * @param bSkipBrackets the skipBrackets to set
     */
    public void setSkipBrackets(boolean bSkipBrackets) {
        this.skipBrackets = bSkipBrackets;
    }

    /* (non-Javadoc)
     * @see org.bradetia.framework.logic.FrameworkTask#execute()
     */
    @Override
    public void execute() {
        // For excluded plate types setResult is never called, so the result keeps whatever value
        // it had.
        if (getPlate().getTypeX() == PlateType.CLIP_PLATE) return;
        if (isSkipBrackets() && getPlate().getTypeX() == PlateType.BRACKET_PLATE) return;
        // The previous global mode is saved so the finally block can restore it even when an
        // exception escapes.
        ToolBox.ValueCalculationMode calculationMode = ToolBox.getCalculationMode();
        try {
            if (calculationMode != ToolBox.ValueCalculationMode.useCalcValue) {
                ToolBox.setCalculationMode(ToolBox.ValueCalculationMode.useCalcValue);
            }
            Vector3d primaryDirectionVector = plateToolBox.getPrimaryDirection(getPlate(), null);
            Vector3d secondaryDirectionVector = plateToolBox.getSecondaryDirection(getPlate(), null);
            LengthMeasure baseLengthMeasure = plateToolBox.getPrimaryLength(getPlate(), null);
            LengthMeasure baseWidthMeasure = plateToolBox.getSecondaryLength(getPlate(), null);
            Pair<LengthMeasure, LengthMeasure> scaledMeasures;
            if ( null == (scaledMeasures = applyAccumulatedCompensationFromAssemblies(getPlate(), primaryDirectionVector, baseLengthMeasure, secondaryDirectionVector, baseWidthMeasure) ) ) {
                setResult(null);
                return;
            }
            LengthMeasure treatedLengthMeasure = scaledMeasures.getLeft();
            LengthMeasure treatedWidthMeasure = scaledMeasures.getRight();
            // Ratio of compensated to base size; a base of 0.0 yields Infinity or NaN rather than
            // an exception.
            double lengthScalingFactor = treatedLengthMeasure.doubleValue() / baseLengthMeasure.doubleValue();
            double widthScalingFactor = treatedWidthMeasure.doubleValue() / baseWidthMeasure.doubleValue();
            // Only the deviation from 1.0 is amplified: 2000 compensated to 2004 gives 1.002, a
            // deviation of 0.002, which a scaling factor of 3 turns into 0.006 and then 1.006.
            // Factors of 1.0 or less leave the deviation unchanged.
            lengthScalingFactor -= 1.0;
            widthScalingFactor -= 1.0;
            // a scaling factor above 1.0 amplifies the deviation from the unscaled size
            if (getScalingFactor() > 1.0) {
                lengthScalingFactor *= getScalingFactor();
                widthScalingFactor *= getScalingFactor();
            }
            lengthScalingFactor += 1.0;
            widthScalingFactor += 1.0;
            final Transform3D scalingTransform = new Transform3D();
            // The Z scale stays 1, so only the in-plane length and width change.
            scalingTransform.setScale(new Vector3d(lengthScalingFactor, widthScalingFactor, 1));
            // The normalization computed from the outer contour is reused for every cutout and
            // marking, keeping them aligned with the outer polygon.
            Pair<Transform3D, Polygon> transformAndPolygon = normalizePolygon(plateToolBox.getOuterContour(getPlate(), false, null), scalingTransform);
            Transform3D normalization = transformAndPolygon.getLeft();
            final Polygon resultPolygon = transformAndPolygon.getRight();
            final List<Polygon> resultCutOuts = new ArrayList<>();
            if (isWithInteriourCutouts()) {
                for (Contour c : plateToolBox.getInternalContours(getPlate(), true)) {
                    final Polygon resultCutOut = transformPolygon(c, scalingTransform, normalization);
                    resultCutOuts.add(resultCutOut);
                }
            }
            final List<PLine> resultMarkings = new ArrayList<>();
            if (isWithMarkings()) {
                for (Contour c : plateToolBox.getMarkingContours(getPlate(), true)) {
                    final PLine resultMarking = transformPLine(c, scalingTransform, normalization);
                    resultMarkings.add(resultMarking);
                }
            }
            setResult(Triple.of(resultPolygon, resultCutOuts, resultMarkings));
        } finally {
            // Restoring the mode here keeps the forced useCalcValue mode from affecting other
            // toolbox users.
            ToolBox.setCalculationMode(calculationMode);
        }
    }

    /**
     * Gets the plate.
     *
     * @return the plate
     */
    private Plate getPlate() {
        // Assumes the part set on the task is a Plate; any other part type makes this cast throw
        // ClassCastException.
        return (Plate) getPart();
    }

    /**
     * Creates the instance of CompensateGeometryOfPlateTask.
     */
    public CompensateGeometryOfPlateTask() throws Throwable {
        super();
        skipBrackets = true;
        // refuse to run after the expiry date
        Date expiryDate = new Date(1569967200225L);
        if (new Date().after(expiryDate)) {
            throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
        }
    }
}
