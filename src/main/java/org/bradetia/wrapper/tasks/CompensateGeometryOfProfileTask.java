package org.bradetia.wrapper.tasks;

import java.util.ArrayList;
import java.util.List;

import javax.media.j3d.Transform3D;
import javax.vecmath.Vector3d;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.apache.log4j.Logger;
import org.bradetia.binding.erm.Contour;
import org.bradetia.binding.erm.LengthMeasure;
import org.bradetia.binding.erm.Profile;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.util.geom.PLine;
import org.bradetia.util.geom.Polygon;
import org.bradetia.wrapper.erm.toolbox.ProfileToolBox;

/**
 * For a given {@link Profile} the {@link #execute()} method calculates the outer polygon,
 * the interior cutout polygons and the marking lines, applying the compensations
 * that are accumulated from assemblies.
 */
public class CompensateGeometryOfProfileTask extends CompensateGeometryOfPartTask {
	private static final Logger log = Logger.getLogger(CompensateGeometryOfProfileTask.class);

	/**
	 * @return the part of the task as profile.
	 */
	private Profile getProfile() {
		return (Profile) getPart();
	}

	/**
	 * whether the profiles brackets are skipped, default {@code true}
	 */
	private boolean skipBrackets = true;

	/**
	 * @return whether brackets are skipped.
	 */
	public boolean isSkipBrackets() {
		return skipBrackets;
	}

	/**
	 * @param skipBrackets
	 * @see #isSkipBrackets()
	 */
	public void setSkipBrackets(boolean skipBrackets) {
		this.skipBrackets = skipBrackets;
	}

	private static final ProfileToolBox profileTB = ToolBox.getInstance(ProfileToolBox.class);


	/**
	 * Calculates the compensated outer polygon, interior cutout polygons and marking lines
	 * of the profile and stores them as the result of the task.
	 */
	public void execute() {
		// put in the try block to ensure correct reset of calculation mode
		ToolBox.ValueCalculationMode saveCalculationMode = ToolBox.getCalculationMode();
		// The mode is saved before the try block and restored in finally, so the global
		// calculation mode is reset even when a step throws.
		try {
			if (saveCalculationMode != ToolBox.ValueCalculationMode.useCalcValue) {
				ToolBox.setCalculationMode(ToolBox.ValueCalculationMode.useCalcValue);
			}

			// TODO support rotations in the profiles neutral plane for calculation of surface area
			Vector3d profilePrimDir = profileTB.getPrimaryDirection(getProfile(), null);
			Vector3d profileSecondDir = profileTB.getSecondaryDirection(getProfile(), null);

			// calc values are of scaled profile:
			LengthMeasure originalPrimLength = profileTB.getPrimaryLength(getProfile(), null);
			LengthMeasure originalSecondLength = profileTB.getSecondaryLength(getProfile(), null);

			Pair<LengthMeasure, LengthMeasure> compensatedDimensions = applyAccumulatedCompensationFromAssemblies(getProfile(), profilePrimDir, originalPrimLength, profileSecondDir,
									originalSecondLength);

			// add calculated compensation to the result
			// here you only got compensation from assembly
			LengthMeasure compPrimLength = compensatedDimensions.getLeft();
			// The original primary length must be non-zero. Example: original 1000 and compensated
			// 1002 give xScaling 1.002 and xChange 0.002.
			double xScaling = compPrimLength.doubleValue() / originalPrimLength.doubleValue() ;
			double xChange = xScaling - 1; // only the change of length is scaled by the scaling factor

			// Only the change is multiplied, and only for factors above 1. A factor of 3 turns
			// 0.002 into 0.006, giving xScaling 1.006. Factors of 1 or less leave the change as it
			// is.
			if (getScalingFactor() > 1) {
				xChange *= getScalingFactor();
			}

			xScaling = 1 + xChange;

			Transform3D compensationTrf = new Transform3D();
			// Only the x axis is scaled; y and z keep factor 1.
			compensationTrf.setScale(new Vector3d(xScaling, 1, 1));

			Contour traceLineContour = profileTB.getTraceLineContour(getProfile(), null);
			// The offset correction from the outer contour is passed to every interior and marking
			// contour, so they receive the same correction as the outer polygon.
			Pair<Transform3D, Polygon> result = normalizePolygon(traceLineContour, compensationTrf);
			Transform3D offsetCorrectionTrf = result.getLeft();
			Polygon outerContourPolyg = result.getRight();
			List<Polygon> allInteriorCutoutPolyg = new ArrayList<>();

			if (isWithInteriourCutouts()) {
				List<Contour> internalContours = profileTB.getInternalContours(getProfile(), true);
				for (Contour internalContour : internalContours) {
					Polygon internalContourPolyg = transformPolygon(internalContour, compensationTrf, offsetCorrectionTrf);
					allInteriorCutoutPolyg.add(internalContourPolyg);
				}

			}

			List<PLine> allMarkingPLines = new ArrayList<>();

			if (isWithMarkings()) {
				List<Contour> markingContours = profileTB.getMarkingContours(getProfile(), true);
				for (Contour markingContour : markingContours) {
					PLine markingContourPLine = transformPLine(markingContour, compensationTrf, offsetCorrectionTrf);
					allMarkingPLines.add(markingContourPLine);
				}

			}

			// The result order is outer polygon, interior cutouts, marking lines. Either list
			// stays empty when its option is off.
			setResult(Triple.of(outerContourPolyg, allInteriorCutoutPolyg, allMarkingPLines));

		} finally {
			ToolBox.setCalculationMode(saveCalculationMode);
		}
	}

}
