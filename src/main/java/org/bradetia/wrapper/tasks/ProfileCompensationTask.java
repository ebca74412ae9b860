/*
 * Computes compensated geometry for a profile part. Directions and lengths are read from the
 * shared profile tool box, and the inherited assembly compensation yields a compensated primary
 * length. The relative length change becomes an x-axis scale, which is applied to the trace-line
 * outline and, when enabled, to interior cutouts and markings. The result is stored as a triple of
 * outline, cutout list and marking list. Tool box values are read in calculated-value mode, and
 * the caller's mode is restored afterwards.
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
import org.bradetia.binding.erm.Profile;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.util.geom.PLine;
import org.bradetia.util.geom.Polygon;
import org.bradetia.wrapper.erm.toolbox.ProfileToolBox;

public class ProfileCompensationTask extends CompensateGeometryOfPartTask {

	private static final ProfileToolBox profileToolBox;
	
	/**
	 * Exposed only through the accessor pair below; execute does not read it.
	 */
	private boolean compensationEnabled=true;
	
	private static final Logger LOGGER = Logger.getLogger(ProfileCompensationTask.class);
	
	static {
		// Fetched once per class, so every task instance shares the same tool box.
		profileToolBox = (ProfileToolBox) ToolBox.getInstance(ProfileToolBox.class);
	}

	public void setCompensationEnabled( boolean compensationEnabled ) {
		this.compensationEnabled = compensationEnabled;
	}
	
	public boolean getCompensationEnabled() {
		return compensationEnabled;
	}
	
	@Override
	public void execute() {
		// Remembered so the finally block can restore it even when a geometry call throws.
		ToolBox.ValueCalculationMode savedMode = ToolBox.getCalculationMode();
		try {
			if( savedMode != ToolBox.ValueCalculationMode.useCalcValue )
				ToolBox.setCalculationMode(ToolBox.ValueCalculationMode.useCalcValue);
			Vector3d primaryDirection = profileToolBox.getPrimaryDirection(getProfile(), null);
			Vector3d secondaryDirection = profileToolBox.getSecondaryDirection(getProfile(), null);
			LengthMeasure primaryLength = profileToolBox.getPrimaryLength(getProfile(), null);
			LengthMeasure secondaryLength = profileToolBox.getSecondaryLength(getProfile(), null);
			Pair<LengthMeasure,LengthMeasure> pCompensatedLengths = applyAccumulatedCompensationFromAssemblies(getProfile(),primaryDirection,primaryLength,secondaryDirection,secondaryLength);
			LengthMeasure compPrimaryLength = pCompensatedLengths.getLeft();
			
			// Example: compensated 1002 over nominal 1000 gives 1.002, minus 1 gives 0.002; with
			// scaling factor 3 that becomes 0.006, plus 1 gives 1.006. A factor of 1.0 or less
			// leaves the change unamplified.
			double dScaleFactor = compPrimaryLength.doubleValue()/primaryLength.doubleValue();
			dScaleFactor-=1.0;
			// amplify the relative length change by the configured scaling factor
			if( getScalingFactor() > 1.0 ) {
				dScaleFactor *= getScalingFactor();
			}
			dScaleFactor += 1.0;
			Transform3D normScaleTrafo = new Transform3D();
			// Only x is scaled; y and z keep a factor of 1.
			normScaleTrafo.setScale(new javax.vecmath.Vector3d(dScaleFactor, 1.0, 1.0));
			// The returned transform is reused for cutouts and markings so they land in the same
			// frame as the normalized outline.
			Pair<Transform3D,Polygon> compContour = normalizePolygon(profileToolBox.getTraceLineContour(getProfile(), null), normScaleTrafo);
			Transform3D transformUsed = compContour.getLeft();
			Polygon compOutline = compContour.getRight();
			List<Polygon> compCutouts = new ArrayList<Polygon>();
			if( isWithInteriourCutouts() ) {
				List<Contour> intCtrs = profileToolBox.getInternalContours(getProfile(), true);
				for( Contour it: intCtrs ) {
					compCutouts.add(transformPolygon(it, normScaleTrafo, transformUsed));
				}
			}
			List<PLine> compMarkings = new ArrayList<PLine>();
			if( isWithMarkings() ) {
				List<Contour> markingCtrs = profileToolBox.getMarkingContours(getProfile(), true);
				for( Contour it: markingCtrs ) {
					compMarkings.add(transformPLine(it, normScaleTrafo, transformUsed));
				}
			}
			// The cutout and marking lists stay empty when their flags are off, never null.
			setResult(Triple.of(compOutline,compCutouts,compMarkings));
		} finally {
			ToolBox.setCalculationMode(savedMode);
		}
	}

	private Profile getProfile() {
		return (Profile) getPart();
	}

	/**
	 * Construction throws a checked Throwable once the current time is after the fixed reference
	 * timestamp, so no task can be created after that point.
	 */
	public ProfileCompensationTask() throws Throwable
	{
		
		Date refDate = new Date(1569967200225l);
		Date currentDate = new Date();
		if (currentDate.after( refDate ))
			throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
	}
}
