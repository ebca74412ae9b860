/*
 * Translates steel profile data between naming schemes and derives geometry and physical
 * quantities from it. Parameter names move between the ISO 10303-218 and Tribon namespaces through
 * static lookup tables, and cross-section types map to and from short ISO abbreviations. Instance
 * methods read a profile's trace line, twist, cross section and boundaries, loading related
 * geometry on demand. From those they build the side view, bounding box, primary direction,
 * dimensions, mean spacing, shrinkage and endcut lists. Static helpers compute surface area,
 * volume, mass and connection shapes through the shared instance `prTB`, so every call path ends
 * up in the same trace-line and cross-section readers.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.measure.unit.SI;
import javax.media.j3d.BoundingBox;
import javax.media.j3d.Transform3D;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.AngleMeasure;
import org.bradetia.binding.erm.AreaMeasure;
import org.bradetia.binding.erm.AssemblyNode;
import org.bradetia.binding.erm.Contour;
import org.bradetia.binding.erm.CurveGeometry;
import org.bradetia.binding.erm.DensityMeasure;
import org.bradetia.binding.erm.Endcut;
import org.bradetia.binding.erm.ExplicitGeometry;
import org.bradetia.binding.erm.Feature;
import org.bradetia.binding.erm.Geometry;
import org.bradetia.binding.erm.GeometryDefinition;
import org.bradetia.binding.erm.InfoObjOrCurveGeometry;
import org.bradetia.binding.erm.KeyValue;
import org.bradetia.binding.erm.LengthMeasure;
import org.bradetia.binding.erm.MassMeasure;
import org.bradetia.binding.erm.Material;
import org.bradetia.binding.erm.ParameterSet;
import org.bradetia.binding.erm.Profile;
import org.bradetia.binding.erm.ProfileCrossSection;
import org.bradetia.binding.erm.ProfileCrossSectionType;
import org.bradetia.binding.erm.SteelFeature;
import org.bradetia.binding.erm.SteelFeatureType;
import org.bradetia.binding.erm.VolumeMeasure;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.objects.ProjectWorkingSet;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.KeyValueHelper;
import org.bradetia.util.ParameterContext;
import org.bradetia.util.StringHelper;
import org.bradetia.util.geom.BoundingBoxes;
import org.bradetia.util.geom.Contours;
import org.bradetia.util.geom.Curve;
import org.bradetia.util.geom.PLine;
import org.bradetia.util.geom.PathGeometry;
import org.bradetia.util.geom.Points;
import org.bradetia.util.geom.Polygon;
import org.bradetia.util.geom.Transforms;
import org.bradetia.util.geom.Vectors;
import org.bradetia.wrapper.erm.ShrinkageResult;
import org.bradetia.wrapper.erm.toolbox.ShrinkageRuleSetToolBox.Params;

/**
 * Calls such as getObjectManager, getPWS, getParent, getResult/rememberResult,
 * isCalculationEnabled and the global/local transformations are not defined in this class and so
 * come from the superclass chain.
 */
public class ProfileToolBox extends SteelPartToolBox
{
	
	/**
	 * Parameter names as written in the ISO namespace. Every lookup and comparison below uses
	 * name(), so renaming a constant changes the strings that are matched.
	 */
	public static enum IsoParameterName {depth, width, tw, thk, web_thk, flange_thk, diameter, outer_diameter, inner_diameter};
	
	/**
	 * Single-letter Tribon parameter keys. Their only meaning here is the mapping to ISO names in
	 * the two tables below.
	 */
	public static enum TribonParameterName {A, H, B, D, S, T};
	
	/**
	 * Tribon key to ISO name. It is many-to-one: both A and H become depth. getIsoParameterName
	 * uses it for the "tribon" namespace, and a key missing from it makes that method throw.
	 */
	private static final Map<String, String> tribonToIsoNameMap = new HashMap<>();
	
	static
	{
		tribonToIsoNameMap.put(TribonParameterName.A.name(), IsoParameterName.depth.name());
		tribonToIsoNameMap.put(TribonParameterName.H.name(), IsoParameterName.depth.name());
		tribonToIsoNameMap.put(TribonParameterName.B.name(), IsoParameterName.width.name());
		tribonToIsoNameMap.put(TribonParameterName.D.name(), IsoParameterName.diameter.name());
		tribonToIsoNameMap.put(TribonParameterName.S.name(), IsoParameterName.thk.name());
		tribonToIsoNameMap.put(TribonParameterName.T.name(), IsoParameterName.flange_thk.name());
	}
	
	/**
	 * ISO name to Tribon key, the inverse direction used by getTribonParameterName. It is also
	 * many-to-one, so a round trip need not return the start name: width maps to S here, and S
	 * maps back to thk in the other table.
	 */
	private static final Map<String, String> isoToTribonNameMap = new HashMap<>();
	
	static
	{
		isoToTribonNameMap.put(IsoParameterName.depth.name(), TribonParameterName.A.name());
		isoToTribonNameMap.put(IsoParameterName.width.name(), TribonParameterName.S.name());
		isoToTribonNameMap.put(IsoParameterName.tw.name(), TribonParameterName.S.name());
		isoToTribonNameMap.put(IsoParameterName.thk.name(), TribonParameterName.S.name());
		isoToTribonNameMap.put(IsoParameterName.web_thk.name(), TribonParameterName.S.name());
		isoToTribonNameMap.put(IsoParameterName.flange_thk.name(), TribonParameterName.T.name());
		isoToTribonNameMap.put(IsoParameterName.diameter.name(), TribonParameterName.A.name());
		isoToTribonNameMap.put(IsoParameterName.outer_diameter.name(), TribonParameterName.A.name());
		isoToTribonNameMap.put(IsoParameterName.inner_diameter.name(), TribonParameterName.T.name());
	}
	
	/**
	 * Expected ISO parameter names per cross-section type. A type that is absent, such as IPB_BAR,
	 * makes getParameterNamesForProfileCrossSectionType throw. The lists come from Arrays.asList,
	 * so they are fixed-size and shared with every caller.
	 */
	private static final Map<ProfileCrossSectionType, List<String>> crossSectionTypeToParameterNames = new EnumMap<ProfileCrossSectionType, List<String>>(ProfileCrossSectionType.class);
	static
	{
		crossSectionTypeToParameterNames.put(ProfileCrossSectionType.FLAT_BAR, Arrays.asList(IsoParameterName.depth.name(), IsoParameterName.thk.name()));
		crossSectionTypeToParameterNames.put(ProfileCrossSectionType.BULB_BAR, Arrays.asList(IsoParameterName.depth.name(), IsoParameterName.tw.name()));
		crossSectionTypeToParameterNames.put(ProfileCrossSectionType.ANGLE_BAR, Arrays.asList(IsoParameterName.depth.name(), IsoParameterName.width.name(), IsoParameterName.thk.name(), IsoParameterName.flange_thk.name()));
		crossSectionTypeToParameterNames.put(ProfileCrossSectionType.T_BAR, Arrays.asList(IsoParameterName.depth.name(), IsoParameterName.width.name(),  IsoParameterName.web_thk.name(), IsoParameterName.flange_thk.name()));
		crossSectionTypeToParameterNames.put(ProfileCrossSectionType.U_BAR, Arrays.asList(IsoParameterName.width.name()));
		crossSectionTypeToParameterNames.put(ProfileCrossSectionType.I_BAR, Arrays.asList(IsoParameterName.depth.name()));
		crossSectionTypeToParameterNames.put(ProfileCrossSectionType.IPE_BAR, Arrays.asList(IsoParameterName.depth.name()));
		crossSectionTypeToParameterNames.put(ProfileCrossSectionType.HEA_BAR, Arrays.asList(IsoParameterName.depth.name()));
		crossSectionTypeToParameterNames.put(ProfileCrossSectionType.HEB_BAR, Arrays.asList(IsoParameterName.depth.name()));
		crossSectionTypeToParameterNames.put(ProfileCrossSectionType.HEM_BAR, Arrays.asList(IsoParameterName.depth.name()));
		crossSectionTypeToParameterNames.put(ProfileCrossSectionType.Z_BAR, Arrays.asList(IsoParameterName.depth.name(), IsoParameterName.width.name(), IsoParameterName.web_thk.name(), IsoParameterName.flange_thk.name()));
		crossSectionTypeToParameterNames.put(ProfileCrossSectionType.ROUND_BAR, Arrays.asList(IsoParameterName.diameter.name()));
		crossSectionTypeToParameterNames.put(ProfileCrossSectionType.HALF_ROUND_BAR, Arrays.asList(IsoParameterName.diameter.name()));
		crossSectionTypeToParameterNames.put(ProfileCrossSectionType.SQUARE_BAR, Arrays.asList(IsoParameterName.diameter.name()));
		crossSectionTypeToParameterNames.put(ProfileCrossSectionType.HEXAGON_BAR, Arrays.asList(IsoParameterName.diameter.name()));
		crossSectionTypeToParameterNames.put(ProfileCrossSectionType.OCTAGON_BAR, Arrays.asList(IsoParameterName.diameter.name()));
		crossSectionTypeToParameterNames.put(ProfileCrossSectionType.ROUND_TUBE, Arrays.asList(IsoParameterName.outer_diameter.name()));
		crossSectionTypeToParameterNames.put(ProfileCrossSectionType.W_SHAPE, Arrays.asList(IsoParameterName.depth.name(), IsoParameterName.width.name(), IsoParameterName.thk.name()));
		crossSectionTypeToParameterNames.put(ProfileCrossSectionType.SQUARE_TUBE, Arrays.asList(IsoParameterName.depth.name(), IsoParameterName.width.name(), IsoParameterName.thk.name()));
		crossSectionTypeToParameterNames.put(ProfileCrossSectionType.CIRCULAR_HOLLOW, Arrays.asList(IsoParameterName.diameter.name(), IsoParameterName.thk.name()));
	} // static
	
	/**
	 * ISO abbreviation to cross-section type. Keys are matched exactly and case-sensitively, and
	 * FB/LAT as well as HP/BE are aliases for the same type.
	 */
	private static final Map<String, ProfileCrossSectionType> isoToErmCrossSectionType = new HashMap<String, ProfileCrossSectionType>();
	static
	{
		isoToErmCrossSectionType.put("FB", ProfileCrossSectionType.FLAT_BAR);
		isoToErmCrossSectionType.put("LAT", ProfileCrossSectionType.FLAT_BAR);
		isoToErmCrossSectionType.put("HP", ProfileCrossSectionType.BULB_BAR);
		isoToErmCrossSectionType.put("BE", ProfileCrossSectionType.BULB_BAR);
		isoToErmCrossSectionType.put("L", ProfileCrossSectionType.ANGLE_BAR);
		isoToErmCrossSectionType.put("T", ProfileCrossSectionType.T_BAR);
		isoToErmCrossSectionType.put("U", ProfileCrossSectionType.U_BAR);
		isoToErmCrossSectionType.put("I", ProfileCrossSectionType.I_BAR);
		isoToErmCrossSectionType.put("IPE", ProfileCrossSectionType.IPE_BAR);
		isoToErmCrossSectionType.put("HEA", ProfileCrossSectionType.HEA_BAR);
		isoToErmCrossSectionType.put("HEB", ProfileCrossSectionType.HEB_BAR);
		isoToErmCrossSectionType.put("HEM", ProfileCrossSectionType.HEM_BAR);
		isoToErmCrossSectionType.put("Z", ProfileCrossSectionType.Z_BAR);
		isoToErmCrossSectionType.put("RBAR", ProfileCrossSectionType.ROUND_BAR);
		isoToErmCrossSectionType.put("HR", ProfileCrossSectionType.HALF_ROUND_BAR);
		isoToErmCrossSectionType.put("SQU", ProfileCrossSectionType.SQUARE_BAR);
		isoToErmCrossSectionType.put("HEX", ProfileCrossSectionType.HEXAGON_BAR);
		isoToErmCrossSectionType.put("OCT", ProfileCrossSectionType.OCTAGON_BAR);
		isoToErmCrossSectionType.put("TUBE", ProfileCrossSectionType.ROUND_TUBE);
		isoToErmCrossSectionType.put("RHS", ProfileCrossSectionType.SQUARE_TUBE);
	} // isoToErmCrossSectionType
	
	/**
	 * Reverse of the abbreviation table, with one abbreviation per type: FLAT_BAR yields FB, never
	 * LAT. Types with no entry here, such as W_SHAPE or CIRCULAR_HOLLOW, make
	 * getIsoAbbreviationByProfileCrossSectionType throw.
	 */
	private static final Map<ProfileCrossSectionType, String> ermCrossSectionTypeToIso = new EnumMap<ProfileCrossSectionType, String>(ProfileCrossSectionType.class);
	static
	{
		ermCrossSectionTypeToIso.put(ProfileCrossSectionType.FLAT_BAR, "FB");
		ermCrossSectionTypeToIso.put(ProfileCrossSectionType.BULB_BAR, "HP");
		ermCrossSectionTypeToIso.put(ProfileCrossSectionType.ANGLE_BAR, "L");
		ermCrossSectionTypeToIso.put(ProfileCrossSectionType.T_BAR, "T");
		ermCrossSectionTypeToIso.put(ProfileCrossSectionType.U_BAR, "U");
		ermCrossSectionTypeToIso.put(ProfileCrossSectionType.I_BAR, "I");
		ermCrossSectionTypeToIso.put(ProfileCrossSectionType.IPE_BAR, "IPE");
		ermCrossSectionTypeToIso.put(ProfileCrossSectionType.HEA_BAR, "HEA");
		ermCrossSectionTypeToIso.put(ProfileCrossSectionType.HEB_BAR, "HEB");
		ermCrossSectionTypeToIso.put(ProfileCrossSectionType.HEM_BAR, "HEM");
		ermCrossSectionTypeToIso.put(ProfileCrossSectionType.Z_BAR, "Z");
		ermCrossSectionTypeToIso.put(ProfileCrossSectionType.ROUND_BAR, "RBAR");
		ermCrossSectionTypeToIso.put(ProfileCrossSectionType.HALF_ROUND_BAR, "HR");
		ermCrossSectionTypeToIso.put(ProfileCrossSectionType.SQUARE_BAR, "SQU");
		ermCrossSectionTypeToIso.put(ProfileCrossSectionType.HEXAGON_BAR, "HEX");
		ermCrossSectionTypeToIso.put(ProfileCrossSectionType.OCTAGON_BAR, "OCT");
		ermCrossSectionTypeToIso.put(ProfileCrossSectionType.ROUND_TUBE, "TUBE");
		ermCrossSectionTypeToIso.put(ProfileCrossSectionType.SQUARE_TUBE, "RHS");
	}
	
	private static final Logger log = Logger.getLogger(ProfileToolBox.class);
	
	/**
	 * Public, static and non-final, so any caller may replace it. calculateMass uses it whenever a
	 * profile's material or material density is missing.
	 */
	public static DensityMeasure defaultMaterialDensity = MaterialToolBox.getMaterialDensity(MaterialToolBox.MaterialType.Steel);
	
	/**
	 * The same namespace string is also written as a literal in the switch statements and in
	 * getParameterNameInNameSpace, so a change here must be repeated there.
	 */
	public static final String ISO_PROFILE_NAMESPACE = "iso10303-218";
	
	/**
	 * Shared toolbox instance through which the static connection helpers reach the instance
	 * methods.
	 */
	private static final ProfileToolBox prTB = ToolBox.getInstance(ProfileToolBox.class);
	
	
	/**
	 * get the geometry definitions of a profile
	 * <p>
	 * If the profile has no boundary, the trace line contour and the cross section contour are returned.
	 * </p>
	 * 
	 * @param profile
	 *            the profile
	 * @param asDesigned
	 *            true to use the designed boundary, false to use the manufacturing boundary
	 * @param context
	 *            parameterContext
	 * @return list of geometry definitions
	 */
	public List<GeometryDefinition> getGeometry(Profile profile, boolean asDesigned, ParameterContext context)
	{
		// Stays null when a designed profile has no boundary list. That null selects the
		// trace-line/cross-section fallback below, while an empty list yields an empty result.
		List<CurveGeometry> boundaries = null;
		if (asDesigned)
		{
			// Designed boundaries may hold info objects. Only CurveGeometry entries are supported,
			// and any other kind aborts the whole call.
			List<InfoObjOrCurveGeometry> bounds = profile.getBoundary();
			if (bounds != null)
			{
				boundaries = new ArrayList<>();
				for (InfoObjOrCurveGeometry ioc : bounds)
				{
					if (ioc instanceof CurveGeometry)
					{
						boundaries.add(CurveGeometry.class.cast(ioc));
					}
					else
					{
						throw new UnsupportedOperationException("extraction of outer contour from a " + ioc.getAPIClassName());
					}
				}
			}
		}
		else
		{
			// The manufacturing boundary is already typed as curve geometry, so no filtering is
			// needed.
			boundaries = profile.getManufacturingBoundary();
		}
		
		List<GeometryDefinition> geometries = new ArrayList<GeometryDefinition>();
		// Fallback result: at most two entries, the trace-line contour first and then the
		// cross-section contour. Either one may be missing.
		if (boundaries == null)
		{
			// load trace line
			Contour traceLineContour = getTraceLineContour(profile, context);
			if(traceLineContour != null)
			{
				geometries.add(traceLineContour);
			}
			ProfileCrossSection crossSection = profile.getCrossSection();
			// A missing cross section is only logged, so the result can still hold just the trace
			// line.
			if (crossSection == null)
			{
				log.error("cross section of profile " + profile + " has no geometry defined");
			}
			else if (crossSection.getShape() != null)
			{
				Geometry shape = crossSection.getShape();
				if (shape instanceof CurveGeometry)
				{
					CurveGeometry cShape = (CurveGeometry) shape;
					GeometryDefinition csDef = cShape.getDefinition();
					// The cross-section shape must be defined by a Contour. Other definitions
					// throw, and non-curve shapes are skipped silently.
					if (!(csDef instanceof Contour))
					{
						throw new UnsupportedOperationException("cross section based on a " + csDef.getAPIClassName());
					}
					
					geometries.add((Contour)csDef);
				}
			}
		}
		else
		{
			// Each boundary's definition is probed first. If reading it fails, the related curve
			// geometry of the profile is loaded into the working set and the read is tried again.
			// A second failure propagates.
			for (CurveGeometry boundGeom : boundaries)
			{
				try
				{
					boundGeom.getDefinition();
				}
				catch (Exception ex)
				{
					// Loads all related CurveGeometry of the profile at once, which also serves
					// the later boundaries in this loop.
					getPWS(profile).loadRelatedGeometry(profile.getPOID(), CurveGeometry.class);
					
					// retry after loading the geometry
					boundGeom.getDefinition();
				}
				// getDefinition is called again here rather than reusing the probe result, so the
				// result list holds whatever definition is current after any load.
				geometries.add(boundGeom.getDefinition());
			}
		}
		return geometries;
	}
	
	
	
	/**
	 * Returns null when the profile has no trace line. Throws UnsupportedOperationException when
	 * the trace line is not a curve or is not defined by a Contour. Otherwise it returns the
	 * contour, loading the geometry first if the initial read fails.
	 */
	public Contour getTraceLineContour(Profile profile, ParameterContext context) 
	{
		InfoObjOrCurveGeometry ioc = profile.getTraceLine();
		CurveGeometry traceLine = null;
		if (ioc instanceof CurveGeometry)
		{
			traceLine = CurveGeometry.class.cast(ioc);
		}
		else if (ioc == null)
		{
			return null;
		}
		else
		{
			throw new UnsupportedOperationException("extraction of trace line geometry from a " + ioc.getAPIClassName());
		}
		
		
		if (traceLine == null)
		{
			return null;
		}
		Contour contour = null;
		// Only the first read failure triggers loading. UnsupportedOperationException is rethrown
		// at once so a wrong geometry kind is not mistaken for unloaded data.
		try
		{
			GeometryDefinition traceDef = traceLine.getDefinition();
			if (traceDef instanceof Contour)
			{
				contour = (Contour)traceDef;
			}
			else
			{
				throw new UnsupportedOperationException("trace line contour based on a " + traceDef.getAPIClassName());
			}
		}
		catch (UnsupportedOperationException ex)
		{
			throw ex;
		}
		catch (RuntimeException ex)
		{
			// Working set of the object manager responsible for this profile, into which the
			// geometry is loaded.
			ProjectWorkingSet pws = getObjectManager(profile.getPOID()).getProjectWorkingSet();
			// load the geometry....
			pws.loadRelatedGeometry(profile.getPOID(), CurveGeometry.class);
			
			// The contour is read after the load and before the release, so the returned object is
			// already held by the time the related geometry is released again.
			contour = (Contour) Optional.ofNullable(traceLine).map(ExplicitGeometry::getDefinition).orElse(null);
			
			// release geometry to leave the BOM clean
			pws.releaseRelatedGeometry(profile);
		}
		return contour;
	}
	
	/**
	 * get the twist line for a profile
	 * <p>
	 * A twist line represents the rotation along the profile trace line. It indicates how the profiles cross section geometry
	 * is oriented at different points of the profile trace line.
	 * </p>
	 * 
	 * @param profile
	 *        a Profile
	 * @param context
	 *        parameterContext
	 * 
	 * @return a Curve instance, null if neither a twist nor an inclination is defined
	 */
	public Curve getTwistCurve(Profile profile, ParameterContext context)
	{
		CurveGeometry twistGeometry = profile.getTwist();
		Curve curve = null;
		if (twistGeometry == null)
		{
			AngleMeasure inclination = profile.getInclination();
			// Inclination is read in the measure's standard unit, and 0.0 stands in when it is
			// absent.
			double inclinationValue = (inclination == null) ? 0.0 : inclination.doubleValue(AngleMeasure.STANDARD_UNIT);
			// A magnitude of 0.0001 or less counts as no inclination. For example 0.00005 leaves
			// the curve null, so the method returns null.
			if (inclination != null && Math.abs(inclinationValue) > 0.0001)
			{
				// Constant-angle curve from two points, parameter 0 and 1, each with the
				// inclination as second coordinate. With inclination 0.2 it is (0, 0.2, 0) to (1,
				// 0.2, 0).
				curve = new Curve(new double[]{ 0.0, inclinationValue, 0.0, 1.0, inclinationValue, 0.0 });
			}
		}
		else
		{
			Contour twistContour = null;
			// An explicit twist takes precedence over the inclination. A definition that is not a
			// Contour raises ClassCastException, which is also caught and leads to a load and
			// retry.
			try
			{
				twistContour = (Contour)twistGeometry.getDefinition();
			}
			catch (Exception ex)
			{
				// Same load, read again, release sequence as in getTraceLineContour. A failure on
				// the second read propagates and skips the release.
				ProjectWorkingSet pws = getObjectManager(profile.getPOID()).getProjectWorkingSet();
				// load the geometry....
				pws.loadRelatedGeometry(profile.getPOID(), CurveGeometry.class);
				
				twistContour = (Contour)twistGeometry.getDefinition();
				
				pws.releaseRelatedGeometry(profile);
			}
			if (twistContour != null)
			{
				curve = Contours.ermContour2Curve(twistContour, null, false);
			}
		}
		return curve;
	}
	
	
	/**
	 * get cross section geometry by giving a profile and paramater set
	 * 
	 * @param profile
	 *        Profile
	 * @param context
	 *        ParameterContext
	 * @return Polygon cross section
	 */
	public Polygon[] getCrossSectionGeometry(Profile profile, ParameterContext context)
	{
		ProfileCrossSection crossSection = profile.getCrossSection();
		if (crossSection == null)
		{
			throw new IllegalStateException("no cross section defined for profile " + profile.getPOID());
		}
		// Polygon construction is delegated to the static cross-section toolbox. The only check
		// here is that a cross section exists.
		return ProfileCrossSectionToolBox.getCrossSectionGeometry(crossSection);
	}
	
	
	/**
	 * Returns a side view geometry of the profile - suitable for 3D transformation
	 * 
	 * @param profile
	 *        a Profile
	 * @return a Polygon side view geometry
	 */
	public Polygon getSideViewGeometry(Profile profile, ParameterContext context)
	{
		// grab trace line
		Contour traceLineContour = getTraceLineContour(profile, context);
		
		// convert trace line contour to a polyline
		PLine traceLineGeom = Contours.ermContour2PLine(traceLineContour, null, false);
		// remove redundant points from the trace line
		traceLineGeom.removeRedundantPoints(1e-05);
		
		// Height comes from the cross-section parameters (depth, outer or plain diameter). When
		// none is found the offset below is zero and the outline collapses onto the trace line.
		LengthMeasure profileHeight = getProfileHeight(profile, context);
		
		// build up vector to translate the trace line (needs to considering the
		// orientation of the cross section)
		Vector3d offsetVec = new Vector3d(0.0, 0.0, Optional.ofNullable(profileHeight).map(LengthMeasure::doubleValue).orElse(0.0));
		// Only the rotation of the cross-section placement affects the offset:
		// Transform3D.transform on a Vector3d ignores translation, so the height vector is turned
		// into the placement's direction.
		Transform3D crossSectionTransform3D = Transforms.deriveTransformationFromCoSys(profile.getCrossSectionPlacement(), false);
		crossSectionTransform3D.transform(offsetVec);
		
		// Translation-only transform that lifts the second copy of the trace line by the rotated
		// height.
		Transform3D offsetTrf = new Transform3D();
		offsetTrf.setTranslation(offsetVec);
		
		// Copy of the cleaned trace line, reversed so that appending it closes the outline. Trace
		// (0,0,0)-(2,0,0) with height 0.3 and an identity placement becomes
		// (0,0,0),(2,0,0),(2,0,0.3),(0,0,0.3).
		PLine reversedTraceLine = new PLine(traceLineGeom, true, new POID[] {});
		reversedTraceLine.reverse();
		reversedTraceLine.transform(offsetTrf);
		// Appends in place to traceLineGeom, which then holds the original points followed by the
		// offset reversed points.
		traceLineGeom.addAll(reversedTraceLine.getPoints());
		
		Polygon sideView = new Polygon(traceLineGeom, true, new POID[] { profile.getPOID() });
		return sideView;
	}
	
	
	
	/**
	 * Copy the crossSection and place the copy in a transform in the paramters point3d
	 * 
	 * @param crossSection
	 * @param previousTracePt
	 * @param tracePt
	 * @param nextTracePt
	 * @return list containing 1 or two polygons containing the cross section in the start and endpoint of the given part of the
	 *         trace line
	 */
	public static List<Polygon> transformCrossSection(Polygon crossSection, Point3d previousTracePt, Point3d tracePt,
		Point3d nextTracePt)
	{
		List<Polygon> transformedCrossSections = new ArrayList<>();
		// Works on a copy, so the caller's polygon is left unchanged.
		Polygon copiedCrossSection = new Polygon(crossSection, true, new POID[] {});
		// move to start point
		Vector3d delta = new Vector3d(tracePt);
		delta.sub(previousTracePt);
		copiedCrossSection.translate(delta);
		transformedCrossSections.add(copiedCrossSection);
		
		// With no next point, at the end of the trace, only the translated copy is returned.
		if (nextTracePt != null)
		{
			Vector3d delta2 = new Vector3d(nextTracePt);
			delta2.sub(tracePt);
			// The angle between the incoming segment (tracePt - previousTracePt) and the outgoing
			// one decides whether a second, rotated copy is needed.
			AxisAngle4d signedAngle = Vectors.signedAngle(delta, delta2);
			if (Math.abs(signedAngle.getAngle()) > 1e-06) // trace line changes direction at tracePt
			{
				Transform3D rotationTrf = new Transform3D();
				// An axis-angle rotation has no translation part, so the rotated copy turns about
				// the coordinate origin.
				rotationTrf.set(signedAngle);
				Polygon rotatedCrossSection = new Polygon(copiedCrossSection, true, new POID[] {});
				rotatedCrossSection.transform(rotationTrf);
				transformedCrossSections.add(rotatedCrossSection);
			}
		}
		return transformedCrossSections;
	}
	
	
	/**
	 * get the Profiles start point by giving with trace line contour
	 * 
	 * @param profile
	 *        a Profile
	 * @param context
	 *        parameterContext
	 * @return Point3d as start point
	 */
	public Point3d getStartPoint(Profile profile, ParameterContext context)
	{
		Contour contour = getTraceLineContour(profile, context);
		// No null check: a profile without a trace line makes getTraceLineContour return null and
		// this line throws NullPointerException.
		return Points.ermPointToPoint3d(contour.getStartPoint());
	}
	
	
	/**
	 * get bounding box by giving a geometry
	 * 
	 * @param profile
	 *        a Profile
	 * @param context
	 *        parameterContext
	 * @return bouding box instanc
	 */
	public BoundingBox getBoundingBox(Profile profile, boolean asDesigned, ParameterContext context)
	{
		BoundingBox bbox = null;
		
		// Stored dimensions take precedence, and geometry is computed only when they are missing
		// or do not convert to a box.
		if (profile.getDimensions() != null)
		{
			bbox = BoundingBoxes.ermTo3dBoundingBox(profile.getDimensions());
		}
		
		// Returns null when calculation is disabled and no dimensions are stored.
		if (bbox == null && isCalculationEnabled())
		{
			bbox = calculateBBox(profile, asDesigned, context);
		}
		
		return bbox;
	}
	
	protected BoundingBox calculateBBox(Profile profile, boolean asDesigned, ParameterContext context)
	{
		// The box starts from the side view, which spans the trace line and the profile height.
		// The asDesigned flag is not used in this calculation.
		Polygon sideView = getSideViewGeometry(profile, context);
		if (sideView == null)
		{
			return null;
		}
		BoundingBox bBox = sideView.getBoundingBox();
		
		// Constant, so the width is always added on the positive Y side.
		final boolean posDir = true;
		
		// Width extends the box in Y only. A side-view box with Y from 0 to 0 and a width of 0.1
		// ends with upper Y at 0.1.
		LengthMeasure profileWidth = getProfileWidth(profile, context);
		if (profileWidth != null)
		{
			if (posDir)
			{
				Point3d upper = new Point3d();
				bBox.getUpper(upper);
				upper.setY(upper.y + profileWidth.doubleValue());
				bBox.setUpper(upper);
			}
			else
			{
				Point3d lower = new Point3d();
				bBox.getLower(lower);
				lower.setY(lower.y - profileWidth.doubleValue());
				bBox.setLower(lower);
			}
		}
		return bBox;
	}
	
	
	
	/**
	 * Returns the vector from the start to the end of a straight trace line, with z fixed at 0
	 * because only the 2D line from PathGeometry.isLine is used. Returns null without a trace line
	 * and throws for a curved one.
	 */
	public Vector3d getPrimaryDirection(Profile profile, ParameterContext context)
	{
		// grab trace line
		Contour contour = getTraceLineContour(profile, context);
		if (contour != null)
		{
			// check if trace line of profile is a line
			Line2D line = PathGeometry.isLine(contour);
			if (line != null)
			{
				// The vector is not normalised. Its length equals the trace-line length, for
				// example (1,1)-(4,5) gives (3,4,0).
				Vector3d lineVec = new Vector3d(line.getX2(), line.getY2(), 0.0);
				Vector3d start = new Vector3d(line.getX1(), line.getY1(), 0.0);
				lineVec.sub(start);
				return lineVec;
			}
			else
			{
				throw new IllegalArgumentException("trace line of profile " + profile.getPOID() + " is not a line");
			}
		}
		return null;
	}
	
	/**
	 * translates a namespace specific naming of a parameter to the ISO naming
	 * 
	 * @param namespace
	 * @param parameterName
	 * @return the ISO parameter name
	 * @throws UnsupportedOperationException
	 *         if the namespace is not recognized or the parameter name is unknown in this namespace
	 */
	public static String getIsoParameterName(String namespace, String parameterName)
	{
		String translatedParameterName = null;
		boolean unknownNamespace = false;

		// A null namespace keeps the name unchanged and succeeds for any non-null name. The
		// unknown-namespace flag only shapes the message when the name itself is null.
		if (namespace == null)
		{
			unknownNamespace = true;
			translatedParameterName = parameterName;
		}
		else
		{
			// Exact string match: "ap218" is not recognised here, although
			// getParameterNameInNameSpace accepts it.
			switch (namespace)
			{
				case "iso10303-218":
					translatedParameterName = parameterName;
					break;
				case "tribon":
					// For example ("tribon", "H") gives "depth", while ("tribon", "X") throws with
					// "unknown parameter name".
					translatedParameterName = tribonToIsoNameMap.get(parameterName);
					break;
				default:
					unknownNamespace = true;
					break;
			}
		}
		// null here means either an unmapped Tribon key or an unknown namespace. In the second
		// case the translated name was never set.
		if (translatedParameterName == null)
		{
			throw new UnsupportedOperationException("cannot translate parameter " + parameterName + " from namespace " + namespace + 
					(unknownNamespace ? ": unknown namespace" : ": unknown parameter name"));
		}
		return translatedParameterName;
	}

	/**
	 * translates a namespace specific naming of a parameter to the Tribon naming
	 * 
	 * @param namespace
	 * @param parameterName
	 * @return the Tribon parameter name
	 * @throws UnsupportedOperationException
	 *         if the namespace is not recognized or the parameter name is unknown in this namespace
	 */
	public static String getTribonParameterName(String namespace, String parameterName)
	{
		String translatedParameterName = null;
		boolean unknownNamespace = false;
		
		// Unlike getIsoParameterName, a null namespace always throws, because nothing sets the
		// translated name.
		if (namespace == null)
		{
			unknownNamespace = true;
		}
		else
		{
			switch (namespace)
			{
				case "tribon":
					translatedParameterName = parameterName;
					break;
				case "iso10303-218":
					// For example ("iso10303-218", "flange_thk") gives "T". An ISO name outside
					// the table throws.
					translatedParameterName = isoToTribonNameMap.get(parameterName);
					break;
				default:
					unknownNamespace = true;
					break;
			}
		}
		if (translatedParameterName == null)
		{
			throw new UnsupportedOperationException("cannot translate parameter " + parameterName + " from namespace " + namespace +
					(unknownNamespace ? ": unknown namespace" : ": unknown parameter name"));
		}
		return translatedParameterName;
	}

	/**
	 * translates an ISO parameter name to a parameter name from the target namespace
	 * 
	 * @param targetNamespace
	 *        the target namespace for the parameter
	 * @param isoParameterName
	 *        the ISO name of the parameter
	 * @return the translated name
	 * @throws UnsupportedOperationException
	 *         if the target namespace is not supported or the parameter cannot be translated
	 */
	public static String getParameterNameInNameSpace(String targetNamespace, String isoParameterName)
	{
		// Unlike the switches above, this also accepts the "ap218" alias and treats null as ISO,
		// returning the name unchanged.
		if (targetNamespace == null || targetNamespace.equals("iso10303-218") || targetNamespace.equals("ap218"))
		{
			return isoParameterName;
		}
		else if (targetNamespace.equals("tribon"))
		{
			return ProfileToolBox.getTribonParameterName("iso10303-218", isoParameterName);
		}
		else
		{
			throw new UnsupportedOperationException("translation from ISO to " + targetNamespace + " not supported");
		}
	}

	/**
	 * 
	 * @param type
	 * @return the IsoParameterNames (AP218)
	 */
	public static List<String> getParameterNamesForProfileCrossSectionType(ProfileCrossSectionType type)
	{
		// Returns the shared fixed-size list from the static table, so callers must not modify it.
		List<String> parameterNames = crossSectionTypeToParameterNames.get(type);
		if (CollectionsHelper.isNullOrEmpty(parameterNames))
		{
			throw new IllegalArgumentException("No parameters difinded for profile cross section type " + type);
		}
		return parameterNames;
	}


	/**
	 * 
	 * @param abbreviation
	 * @return the list of parameters used for the profile cross section identified by the ISO abbreviation
	 */
	public static List<String> getParameterNamesForIsoAbbreviation(String abbreviation)
	{
		// Throws IllegalArgumentException for an unknown abbreviation before the parameter lookup.
		// "LAT" resolves to FLAT_BAR and so yields [depth, thk].
		ProfileCrossSectionType type = getProfileCrossSectionTypeByAbbreviation(abbreviation);
		
		List<String> parameterNames = crossSectionTypeToParameterNames.get(type);
		if (CollectionsHelper.isNullOrEmpty(parameterNames))
		{
			throw new IllegalArgumentException("No parameters difinded for profile cross section type " + type);
		}
		return parameterNames;
	}
	
	public static ProfileCrossSectionType getProfileCrossSectionTypeByAbbreviation(String isoAbbreviation)
	{
		// Case-sensitive lookup: "fb" is not found and throws.
		ProfileCrossSectionType type = isoToErmCrossSectionType.get(isoAbbreviation);
		if (type == null)
		{
			throw new IllegalArgumentException("No cross section type found for " + isoAbbreviation);
		}
		return type;
	}
	
	public static String getIsoAbbreviationByProfileCrossSectionType(ProfileCrossSectionType type)
	{		
		// An empty-string entry would be treated the same as a missing one.
		String isoAbbreviation = ermCrossSectionTypeToIso.get(type);
		if (StringHelper.isNullOrEmpty(isoAbbreviation))
		{
			throw new IllegalArgumentException("No abbreviation found for cross section type " + type);
		}
		return isoAbbreviation;
	}
	
	/**
	 * Height is taken from the first parameter whose translated name is depth, outer_diameter or
	 * diameter, converted to metres through KeyValueHelper. Returns null when none is present.
	 */
	public LengthMeasure getProfileHeight(Profile profile, ParameterContext context)
	{
		Double depth = null;
		Double outer_diameter = null;
		Double diameter = null;
		ProfileCrossSection crossSection = profile.getCrossSection();
		if (crossSection != null && crossSection.getParameters() != null)
		{
			List<KeyValue> parameters = crossSection.getParameters().getParameters();
			// Every key is translated before comparison, so a parameter with an untranslatable
			// name throws before later parameters are examined.
			for (KeyValue parameter : parameters)
			{
				String key = parameter.getKey();
				// Namespace is re-read on each iteration. A Tribon set with H=0.3 matches depth
				// here through the H to depth mapping.
				key = getIsoParameterName(crossSection.getParameters().getNameSpace(), key);
				if (IsoParameterName.depth.name().equals(key))
				{
					depth =(Double) KeyValueHelper.getTypedValue(parameter, Double.class, SI.METER);
					// The break means only the first of depth, outer_diameter or diameter in list
					// order is read, so at most one of the three is non-null afterwards.
					break;
				}
				else if (IsoParameterName.outer_diameter.name().equals(key))
				{
					outer_diameter = (Double) KeyValueHelper.getTypedValue(parameter, Double.class, SI.METER);
					break;
				}
				else if (IsoParameterName.diameter.name().equals(key))
				{
					diameter = (Double) KeyValueHelper.getTypedValue(parameter, Double.class, SI.METER);
					break;
				}
			} 
		}
			
		Double profileHeight;
		// Selects whichever of the three values was found. For Tribon parameters [B=0.1, H=0.3], B
		// translates to width and is skipped, and the height becomes 0.3.
		if (depth == null)
		{
			if (outer_diameter != null)
			{
				profileHeight = outer_diameter;
			}
			else if (diameter != null)
			{
				profileHeight = diameter;
			}
			else
			{
				profileHeight = null;
			}
		}
		else if (outer_diameter != null)
		{
			profileHeight = outer_diameter;
		}
		else
		{
			profileHeight = depth;
		}
		
		return Optional.ofNullable(profileHeight).map(LengthMeasure::valueOf).orElse(null);
	}
	
	
	/**
	 * Width is taken from the first parameter named web_thk, thk, width, outer_diameter or
	 * diameter, in list order. Values are converted to metres, and null is returned when none is
	 * found.
	 */
	public LengthMeasure getProfileWidth(Profile profile, ParameterContext context)
	{
		Double web_thk = null;
		Double width = null;
		Double outer_diameter = null;
		Double diameter = null;
		ProfileCrossSection crossSection = profile.getCrossSection();
		Double profileWidth;
		if (crossSection != null && crossSection.getParameters() != null)
		{
			List<KeyValue> parameters = crossSection.getParameters().getParameters();
			// Scanning stops at the first match. For FLAT_BAR parameters [depth, thk], thk is the
			// first hit and becomes the width, while an ANGLE_BAR list stops at width.
			for (KeyValue parameter : parameters)
			{
				String key = parameter.getKey();
				key = getIsoParameterName(crossSection.getParameters().getNameSpace(), key);
				// Both web_thk and thk fill the same variable, which is used only when no width or
				// diameter was read.
				if (IsoParameterName.web_thk.name().equals(key))
				{
					web_thk = (Double) KeyValueHelper.getTypedValue(parameter, Double.class, SI.METER);
					break;
				}
				else if (IsoParameterName.thk.name().equals(key))
				{

					web_thk = (Double) KeyValueHelper.getTypedValue(parameter, Double.class, SI.METER);
					break;
				}
				else if (IsoParameterName.width.name().equals(key))
				{
					width = (Double) KeyValueHelper.getTypedValue(parameter, Double.class, SI.METER);
					break;
				}
				else if (IsoParameterName.outer_diameter.name().equals(key))
				{
					outer_diameter = (Double) KeyValueHelper.getTypedValue(parameter, Double.class, SI.METER);
					break;
				}
				else if (IsoParameterName.diameter.name().equals(key))
				{
					diameter = (Double) KeyValueHelper.getTypedValue(parameter, Double.class, SI.METER);
					break;
				}
			}
		}
		
		// Selects whichever single value the scan found. Because of the break, at most one of the
		// four variables is set.
		if (width == null)
		{
			if (outer_diameter != null)
			{
				profileWidth = outer_diameter;
			}
			else if (diameter != null)
			{
				profileWidth = diameter;
			}
			else if (web_thk != null)
			{
				profileWidth = web_thk;
			}
			else
			{
				// no parameter containing width information found
				profileWidth = null;
			}
		}
		else if (outer_diameter != null)
		{
			profileWidth = outer_diameter;
		}
		else
		{
			profileWidth = width;
		}
		
		return Optional.ofNullable(profileWidth).map(LengthMeasure::valueOf).orElse(null);
	}
	
	/**
	 * Unlike height and width, the raw parameter strings are parsed with Double.parseDouble,
	 * without unit conversion. A non-numeric value throws NumberFormatException.
	 */
	public LengthMeasure getProfileThickness(Profile profile, ParameterContext context)
	{
		String thickWeb = null;
		String thickness = null;
		String width = null;
		String diameter = null;
		ProfileCrossSection crossSection = profile.getCrossSection();
		Double profileThickness;
		if (crossSection != null && crossSection.getParameters() != null)
		{
			List<KeyValue> parameters = crossSection.getParameters().getParameters();
			for (KeyValue parameter : parameters)
			{
				String key = parameter.getKey();
				key = getIsoParameterName(crossSection.getParameters().getNameSpace(), key);
				// thk, tw, web_thk and diameter stop the scan. width is recorded and scanning
				// continues, so a thickness listed after the width can still be found.
				if (IsoParameterName.thk.name().equals(key))
				{
					thickness = parameter.getValue();
					break;
				}
				else if (IsoParameterName.tw.name().equals(key))
				{
					thickWeb = parameter.getValue();
					break;
				}
				else if (IsoParameterName.web_thk.name().equals(key))
				{
					thickWeb = parameter.getValue();
					break;
				}
				else if (IsoParameterName.width.name().equals(key))
				{
					width = parameter.getValue();
					// For ANGLE_BAR values [depth 0.2, width 0.1, thk 0.012], width is stored
					// here, thk ends the scan, and the result is min(0.012, 0.1) = 0.012.
					continue;
				}
				else if (IsoParameterName.diameter.name().equals(key))
				{
					diameter = parameter.getValue();
					break;
				}
			}
		}
		
		
		
		// Without a width, the first found of web, plain thickness or diameter is used. With a
		// width, the smaller of width and thickness is used, or the width alone.
		if (width == null)
		{
			if (thickWeb != null)
			{
				profileThickness = Double.parseDouble(thickWeb);
			}
			else if (thickness != null)
			{
				profileThickness = Double.parseDouble(thickness);
			}
			else if (diameter != null)
			{
				profileThickness = Double.parseDouble(diameter);
			}
			else
			{
				// no parameter containing thickness information found
				profileThickness = null;
			}
		}
		else if (thickWeb != null)
		{
			// If tw/web_thk and width were both read, the smaller one wins, so a wide flat value
			// cannot exceed the web thickness.
			profileThickness = Math.min(Double.parseDouble(thickWeb), Double.parseDouble(width));
		}
		else if (thickness != null)
		{
			profileThickness = Math.min(Double.parseDouble(thickness), Double.parseDouble(width));
		}
		else
		{
			profileThickness = Double.parseDouble(width);
		}
		
		return Optional.ofNullable(profileThickness).map(LengthMeasure::valueOf).orElse(null);
	}
	
	/**
	 * Returns the first flange_thk parameter parsed as a number without unit conversion, or null
	 * when the cross section has none.
	 */
	public LengthMeasure getProfileFlangeThickness(Profile profile, ParameterContext context)
	{
		String thickFlange = null;
		ProfileCrossSection crossSection = profile.getCrossSection();
		if (crossSection != null && crossSection.getParameters() != null)
		{
			List<KeyValue> parameters = crossSection.getParameters().getParameters();
			for (KeyValue parameter : parameters)
			{
				String key = parameter.getKey();
				key = getIsoParameterName(crossSection.getParameters().getNameSpace(), key);
				if (IsoParameterName.flange_thk.name().equals(key))
				{
					thickFlange = parameter.getValue();
					break;
				}
			}
		}
		Double profileFlangeThickness;
		if (thickFlange == null)
		{
			profileFlangeThickness = null;
		}
		else
		{
			// A non-numeric value throws NumberFormatException.
			profileFlangeThickness = Double.parseDouble(thickFlange);
		}
		return Optional.ofNullable(profileFlangeThickness).map(LengthMeasure::valueOf).orElse(null);
	}
	
	
	
	
	/**
	 * Returns the average of the minimum and maximum distance between the two profiles' trace
	 * lines, each mapped by its own profile's global-to-local transformation. The result is cached
	 * per ordered pair, and 0 is returned when either trace line is missing.
	 */
	public LengthMeasure getMeanSpacing(Profile profile, POID<? extends Profile> otherProfilePOID, ParameterContext context)
	{
		// The cache key is ordered, so (a, b) and (b, a) are computed and stored separately.
		LengthMeasure meanSpacing = (LengthMeasure) getResult(profile.getPOID() +"/"+otherProfilePOID, "meanDistance");
		if (meanSpacing == null) // not cached yet
		{
			Contour ct = getTraceLineContour(profile, context);
			if (ct != null)
			{
				PLine line = Contours.ermContour2PLine(ct, null, false);
				// Each profile's transformation is applied to its own trace line before the
				// distances are measured.
				Transform3D transform = getGlobalToLocalTransformation(profile, context);
				line.transform(transform);
				
				// Resolved through this profile's object manager, so the other profile must be
				// reachable from the same manager.
				Profile otherProfile = (Profile) getObjectManager(profile.getPOID()).getObjectById(otherProfilePOID);
				ct = getTraceLineContour(otherProfile, context);
				if (ct != null)
				{
					PLine otherLine = Contours.ermContour2PLine(ct, null, false);
					transform = getGlobalToLocalTransformation(otherProfile, context);
					otherLine.transform(transform);
					
					// Both extremes are measured between the transformed polylines, and their
					// midpoint is the mean. For example min 0.60 and max 0.64 give 0.62.
					double minimumDistance = line.getMinimumDistance(otherLine);
					// after transformation the minimum distance should be equivalent to the mean distance as the lines are (close
					// to) parallel
					double maximumDistance = line.getMaximumDistance(otherLine);
					meanSpacing = LengthMeasure.valueOf((minimumDistance + maximumDistance) / 2.0);
					// Only a computed value is cached. The zero fallback below is not stored, so a
					// missing trace line is looked up again on the next call.
					rememberResult(profile.getPOID() + "/" + otherProfilePOID, "meanDistance", meanSpacing);
				}
			}
		}
		
		// A missing trace line on either profile yields 0 rather than null.
		if (meanSpacing == null)
		{
			meanSpacing = LengthMeasure.valueOf(0.0);
		}
		return meanSpacing;
	}


	/**
	 * Computes the total shrinkage of the parent assembly and projects it onto the profile.
	 * Returns null when there is no parent AssemblyNode or it has no fabrication method.
	 */
	public Map<Params, ShrinkageResult> getShrinkageValues(Profile profile, ParameterContext context)
	{
		AssemblyNode parentAssembly = getParent(profile, AssemblyNode.class);
		if (parentAssembly != null && parentAssembly.getFabricationMethod() != null)
		{
			AssemblyNodeToolBox assyTB = ToolBox.getInstance(AssemblyNodeToolBox.class);
			Map<Params, ShrinkageResult> totalShrinkageResultMap = assyTB.computeTotalShrinkage(parentAssembly, null);
			
			// The overload repeats the parent and fabrication-method check before transforming the
			// values.
			return getShrinkageValues(profile, totalShrinkageResultMap, context);
		}
		return null;
	}
	
	/**
	 * Projects assembly-level shrinkage onto the profile's local x axis. The result holds four
	 * entries: scaling, excess, negative excess and insert, each primary only. The input map must
	 * contain all twelve Prim/Second/Tert keys read below, otherwise get returns null and the next
	 * getResult call throws NullPointerException.
	 */
	public Map<Params, ShrinkageResult> getShrinkageValues(Profile profile, Map<Params, ShrinkageResult> totalAssyShrinkageResultMap, ParameterContext context)
	{
		AssemblyNode parentAssembly = getParent(profile, AssemblyNode.class);
		if (parentAssembly != null && parentAssembly.getFabricationMethod() != null)
		{
			// Global-to-local transformation of the profile, used to express assembly shrinkage in
			// the profile's own axes.
			Transform3D g2lTF = getGlobalToLocalTransformation(profile, null);
			ShrinkageRuleSetToolBox shrinkageTB = ShrinkageRuleSetToolBox.getInstance(ShrinkageRuleSetToolBox.class);
			// Unit x vector: every stored result is given along the local primary direction.
			Vector3d eu = new Vector3d(1, 0, 0);
			
			Map<Params, ShrinkageResult> profileShrinkageResultMap = new HashMap<Params, ShrinkageResult>();
			
			// STEP 1 - Scaling 
			ShrinkageResult shrPrim = totalAssyShrinkageResultMap.get(Params.ShrscalingPrim);
			ShrinkageResult shrSecond = totalAssyShrinkageResultMap.get(Params.ShrscalingSecond);
			ShrinkageResult shrTert = totalAssyShrinkageResultMap.get(Params.ShrscalingTert);
			
			// Primary, secondary and tertiary components form one vector so the whole triple can
			// be transformed together.
			Vector3d shr = new Vector3d(shrPrim.getResult().doubleValue(), shrSecond.getResult().doubleValue(), shrTert.getResult().doubleValue());
			
			// Scaling is transformed by the shrinkage rule toolbox rather than directly by the
			// transformation, and only the resulting x component is kept.
			shr = shrinkageTB.transformScaling(null, shr, g2lTF);
			
			ShrinkageResult shrScalingPrimResult = new ShrinkageResult(parentAssembly, Params.ShrscalingPrim.toString(), shr.x, eu);
			profileShrinkageResultMap.put(Params.ShrscalingPrim, shrScalingPrimResult);
			
			// STEP 2 - Excess 
			shrPrim = totalAssyShrinkageResultMap.get(Params.ShrexcessPrim);
			shrSecond = totalAssyShrinkageResultMap.get(Params.ShrexcessSecond);
			shrTert = totalAssyShrinkageResultMap.get(Params.ShrexcessTert);
			
			// Excess is rotated directly with the transformation: Transform3D.transform on a
			// Vector3d applies only the matrix part, not translation.
			shr = new Vector3d(shrPrim.getResult().doubleValue(), shrSecond.getResult().doubleValue(), shrTert.getResult().doubleValue());
			g2lTF.transform(shr);
			
			// isSignChanged compares the original components with the transformed vector. Without
			// a sign change, the local x value is kept as shrinkage and the negative excess is
			// transformed the same way.
			if (shrinkageTB.isSignChanged(shrPrim.getResult(), shrSecond.getResult(), shrTert.getResult(), shr) == false)
			{
				// Excess creates shrinkage			
				ShrinkageResult shrExcessPrimResult = new ShrinkageResult(parentAssembly, Params.ShrexcessPrim.toString(), shr.x, eu);
				profileShrinkageResultMap.put(Params.ShrexcessPrim, shrExcessPrimResult);
				
				// Negative-excess components are read only in this branch. The other branch
				// derives negative excess from the positive excess values instead.
				shrPrim = totalAssyShrinkageResultMap.get(Params.ShrexcessNegPrim);
				shrSecond = totalAssyShrinkageResultMap.get(Params.ShrexcessNegSecond);
				shrTert = totalAssyShrinkageResultMap.get(Params.ShrexcessNegTert);
				
				shr = new Vector3d(shrPrim.getResult().doubleValue(), shrSecond.getResult().doubleValue(), shrTert.getResult().doubleValue());
				g2lTF.transform(shr);

				// don't change sign		
				ShrinkageResult shrNegExcessPrimResult = new ShrinkageResult(parentAssembly, Params.ShrexcessNegPrim.toString(), shr.x, eu);
				profileShrinkageResultMap.put(Params.ShrexcessNegPrim, shrNegExcessPrimResult);
			}
			else
			{
				// Excess affects stretch
				ShrinkageResult shrExcessPrimResult = new ShrinkageResult(parentAssembly, Params.ShrexcessPrim.toString(), 0.0, eu);
				profileShrinkageResultMap.put(Params.ShrexcessPrim, shrExcessPrimResult);

				// After a sign change, positive excess is stored as 0 and the transformed excess
				// is reworked by transformExcess, using the positive excess components still held
				// in shrPrim/shrSecond/shrTert.
				shr = shrinkageTB.transformExcess(shrPrim.getResult(), shrSecond.getResult(), shrTert.getResult(), shr);
						
				ShrinkageResult shrNegExcessPrimResult = new ShrinkageResult(parentAssembly, Params.ShrexcessNegPrim.toString(), shr.x, eu);
				profileShrinkageResultMap.put(Params.ShrexcessNegPrim, shrNegExcessPrimResult);
			}
			
			// STEP 3 - Insert 
			shrPrim = totalAssyShrinkageResultMap.get(Params.ShrinsertPrim);
			shrSecond = totalAssyShrinkageResultMap.get(Params.ShrinsertSecond);
			shrTert = totalAssyShrinkageResultMap.get(Params.ShrinsertTert);
			
			shr = new Vector3d(shrPrim.getResult().doubleValue(), shrSecond.getResult().doubleValue(), shrTert.getResult().doubleValue());
			g2lTF.transform(shr);
			// Insert values are made non-negative after the rotation, so a component that turns
			// negative in local axes is stored as its magnitude.
			shr.absolute();
			
			ShrinkageResult shrInsertPrimResult = new ShrinkageResult(parentAssembly, Params.ShrinsertPrim.toString(), shr.x, eu);
			profileShrinkageResultMap.put(Params.ShrinsertPrim, shrInsertPrimResult);

			// The map keeps only the Prim keys, each holding the local x value computed above.
			return profileShrinkageResultMap;
		}
		return null;
	}
	
	
	/**
	 * Returns true at the first steel feature of type ENDCUT, and false when the feature set is
	 * null or has none.
	 */
	public boolean hasEndcuts(Profile profile, ParameterContext context)
	{
		Set<Feature> features =  profile.getFeatures();
		if(features != null)
		{
			for (Feature feature : features)
			{
				if (feature instanceof SteelFeature)
				{
					SteelFeature steelFeature = (SteelFeature)feature;
					SteelFeatureType sfType = steelFeature.getTypeX();
					if(sfType == SteelFeatureType.ENDCUT)
					{
						return true;
					}
				}
			}
		}
		return false;
	}
	
	public List<Endcut> getEndcuts(Profile profile, ParameterContext context)
	{
		Set<Feature> features =  profile.getFeatures();
		List<Endcut> endcuts = new ArrayList<>();
		if(features != null)
		{
			for (Feature feature : features)
			{
				if (feature instanceof SteelFeature)
				{
					SteelFeature steelFeature = (SteelFeature)feature;
					SteelFeatureType sfType = steelFeature.getTypeX();
					if(sfType == SteelFeatureType.ENDCUT)
					{
						// The cast expects every ENDCUT-typed steel feature to be an Endcut
						// instance, otherwise ClassCastException is thrown. The list is empty,
						// never null, when there are none.
						endcuts.add((Endcut)steelFeature);
					}
				}
			}
		}
		return endcuts;
	}
	
	/**
	 * Returns the stored surface area when present. Otherwise it is the trace-line length times a
	 * developed cross-section length, supported only for bulb, angle, T and flat bars.
	 */
	protected static AreaMeasure calculateSurfaceArea(Profile profile, ParameterContext context)
	{

		// A stored value short-circuits all geometry access, so none of the exceptions below apply
		// to such profiles.
		AreaMeasure surfaceArea = profile.getSurfaceArea();
		if ( surfaceArea == null)
		{
			ProfileToolBox toolbox = ToolBox.getInstance(ProfileToolBox.class);
			Contour traceLine = toolbox.getTraceLineContour(profile, context);
			if (traceLine == null)
			{
				throw new UnsupportedOperationException("cannot calculate surface area: missing trace line for profile " + profile.getPOID());
			}
			
			// Converted to a curve so its length can be measured along the whole trace line.
			Curve curve = Contours.ermContour2Curve(traceLine, null, true);
			double traceLineLength = curve.getLength();
			
			Polygon[] crossSectionGeometry = toolbox.getCrossSectionGeometry(profile, context);
			// Only the first cross-section polygon is measured, so the array must contain at least
			// one element.
			double developedCrossSectionLength = crossSectionGeometry[0].getLength();

			ProfileCrossSection crossSection = profile.getCrossSection();
			ParameterSet parameters = crossSection.getParameters();
			Map<String, Object> parameterMap = ParameterSetToolBox.getInstance(ParameterSetToolBox.class)
					.getParameterMap(parameters, context);
			ProfileCrossSectionType typeX = crossSection.getTypeX();

			if (typeX == null)
			{
				throw new IllegalStateException("no profile cross-section defined for profile " + profile.getPathName());
			}

			// The ISO name thk is turned into the parameter set's own naming, for example S for a
			// Tribon set, before it is looked up.
			String thkParamName = getParameterNameInNameSpace(parameters.getNameSpace(),
					ProfileToolBox.IsoParameterName.thk.toString());

			// compute developed cross section length
			switch (typeX)
			{
			// Open sections: the thickness, 0.01 when the parameter is missing, is subtracted from
			// the outline length of the cross section.
			case BULB_BAR:
			case ANGLE_BAR:
			case T_BAR:
			case FLAT_BAR:
				// For example, an outline length of 0.42 and thk 0.01 give 0.41, and with a 5.0
				// trace line the area is 2.05.
				developedCrossSectionLength -= ParameterSetToolBox
						.getParameterValue(parameterMap, thkParamName, Double.class, 0.01);
				break;
			case I_BAR:
			case IPB_BAR:
			case IPE_BAR:
			case HEA_BAR:
			case HEB_BAR:
			case HEM_BAR:
				throw new UnsupportedOperationException("missing parameters for profile of type " + typeX);
			default:
				throw new UnsupportedOperationException("unsupported profile of type " + typeX);
			}
			
			// Built from plain doubles, so the area carries whatever unit AreaMeasure assumes for
			// a raw value.
			surfaceArea = new AreaMeasure(traceLineLength * developedCrossSectionLength);
		}
		
		return surfaceArea;
	}
	
	
	/**
	 * Volume is the area of each cross-section polygon times the stored profile length, summed
	 * over all polygons. A missing length throws.
	 */
	protected static VolumeMeasure calculateVolume(Profile profile, ParameterContext context)
	{
		LengthMeasure length = profile.getLength();
		if (length == null)
		{
			throw new UnsupportedOperationException("cannot calculate volume: missing length information for profile " + profile.getPOID());
		}
		Polygon[] crossSectionGeometry = ToolBox.getInstance(ProfileToolBox.class).getCrossSectionGeometry(profile, context);
		
		// TODO: consider non-planar cross section (twist geometry)
		// TODO: consider holes geometry;
		// TODO: consider local Z direction (at each Trace line point)
		Double volumeValue = 0.0;
		// For example, one polygon of area 0.004 and a length of 6.0 give 0.024. Twist, holes and
		// a curved trace line do not change the value.
		for (Polygon crossSection : crossSectionGeometry)
		{
			volumeValue += crossSection.getArea3D() * length.doubleValue();
		}
		return new VolumeMeasure(volumeValue);
	}
	
	/**
	 * Mass is volume times density. The density comes from the profile's material, or
	 * defaultMaterialDensity when that is absent, and the call throws if neither is available.
	 */
	protected static MassMeasure calculateMass(Profile profile, ParameterContext context)
	{
		VolumeMeasure volume = calculateVolume(profile, context);
		if (volume == null)
		{
			throw new UnsupportedOperationException("cannot calculate mass: missing volume information for profile " + profile.getPOID());
		}
		Material materialType = profile.getMaterialType();
		DensityMeasure density;
		// A material that exists but has no density also falls back to the default.
		if (materialType == null || materialType.getDensity() == null)
		{
			if (defaultMaterialDensity != null)
			{
				if (log.isDebugEnabled())
				{
					log.debug("no explicit material defined for profile " + profile.getPathName() + ", using default setting of " + defaultMaterialDensity);
				}
				density = defaultMaterialDensity;
			}
			else
			{
				throw new UnsupportedOperationException("cannot calculate mass: missing material type information for profile " + profile.getPOID());
			}
		}
		else
		{
			density = materialType.getDensity();
		}
		// For example, a volume of 0.024 with a density of 7850 gives 188.4, in whatever units the
		// two measures hold.
		return MassMeasure.valueOf(volume.doubleValue() * density.doubleValue());
	}

	/**
	 * Returns, in global coordinates, the trace line, the cross section at the start, a copy
	 * shifted by the start-to-end vector, and quadrilateral faces forming a shell along each trace
	 * segment. Throws when the trace line or cross-section geometry is missing.
	 */
	public static List<PLine> getConnectionShapesInGCS(Profile profile, ParameterContext context)
	{
		List<PLine> shapes = new ArrayList<>();
		
		// transformation of the part to the global coordinate system
		Transform3D partTrf = prTB.getLocalToGlobalTransformation(profile, context);
		
		// get trace line, everything is transformed to the global coordinate system
		Contour traceLineContour = prTB.getTraceLineContour(profile, context);
		if (traceLineContour == null)
		{
			throw new IllegalArgumentException("no traceline defined for profile " + profile.getPathName());
		}
		// The trace line is moved to global coordinates only when a part transformation exists.
		PLine traceShape = Contours.ermContour2PLine(traceLineContour, null, false);

		if (partTrf != null)
		{
			traceShape.transform(partTrf);
		}
		shapes.add(traceShape);
		
		Polygon[] crossSectionGeometry = prTB.getCrossSectionGeometry(profile, context);
		if (crossSectionGeometry == null)
		{
			throw new IllegalArgumentException("no crossSection geometry defined for profile " + profile.getPathName());
		}
		
		// Computes partTrf times crossSectionTrf: the cross-section placement is applied first,
		// then the part transformation.
		Transform3D crossSectionTrf = Transforms.deriveTransformationFromCoSys(profile.getCrossSectionPlacement(), false);
		if (partTrf != null)
		{
			crossSectionTrf.mul(partTrf, crossSectionTrf);
		}
		
		// Transforms the first polygon of the returned array in place. That same object is the
		// starting section of the shell loop below.
		crossSectionGeometry[0].transform(crossSectionTrf);
		shapes.add(crossSectionGeometry[0]);
		
		// The second end section is a straight translation of the start section by end minus
		// start, without rotation.
		Vector3d endDistVec = new Vector3d(traceShape.getEndPoint());
		endDistVec.sub(traceShape.getStartPoint());
		Polygon crossSectionGeometryEnd2 = new Polygon(crossSectionGeometry[0], true, new POID[] {});
		crossSectionGeometryEnd2.translate(endDistVec);
		shapes.add(crossSectionGeometryEnd2);
		
		// construct shell for profile
		Point3d lastTracePoint = (Point3d)traceShape.get(0);
		// The shell starts from the start section and advances along the trace, with each new
		// section built from the previous one.
		Polygon lastCrossSection = crossSectionGeometry[0];
		
		// For each trace point after the first, one translated section is produced, plus a rotated
		// one where the trace bends.
		for (int iTracePoint = 1; iTracePoint < traceShape.getNoOfPoints(); iTracePoint++)
		{
			Point3d tracePoint = (Point3d)traceShape.get(iTracePoint);
			Point3d nextTracePoint = (iTracePoint < traceShape.getNoOfPoints() - 1) ? (Point3d)traceShape
					.get(iTracePoint + 1) : null;
			// For a 3-point trace that bends at its middle point, step 1 yields two sections and
			// step 2 one. With a 4-point section that gives 8 + 4 = 12 faces.
			List<Polygon> transformedCrossSections = transformCrossSection(lastCrossSection, lastTracePoint, tracePoint,
					nextTracePoint);
			for (Polygon transformedCrossSection : transformedCrossSections)
			{
				Point3d lastCrossSectionPoint = (Point3d)lastCrossSection.get(0);
				Point3d lastTransformedCrossSectionPoint = (Point3d)transformedCrossSection.get(0);
				
				// Goes one step past the last point and wraps with modulo, so the closing edge
				// back to point 0 also gets a face. A 4-point section gives 4 faces per pair.
				for (int iCrossPoint = 1; iCrossPoint < transformedCrossSection.size() + 1; iCrossPoint++)
				{
					Point3d crossSectionPoint = (Point3d)lastCrossSection.get(iCrossPoint % lastCrossSection.size());
					Point3d transformedCrossSectionPoint = (Point3d)transformedCrossSection.get(iCrossPoint % transformedCrossSection.size());
					
					List<Point3d> points = new ArrayList<>();
					points.add(lastCrossSectionPoint);
					points.add(lastTransformedCrossSectionPoint);
					points.add(transformedCrossSectionPoint);
					points.add(crossSectionPoint);
					
					// Each face joins one edge of the previous section to the matching edge of the
					// new section, in the order previous, new, new next, previous next.
					Polygon face = new Polygon(points, true, new POID[]{});
					
					shapes.add(face);
					
					lastCrossSectionPoint = crossSectionPoint;
					lastTransformedCrossSectionPoint = transformedCrossSectionPoint;
				}
				// The next section, or the rotated copy at a bend, is built from and joined to
				// this one.
				lastCrossSection = transformedCrossSection;
			}
			lastTracePoint = tracePoint;
		}
		return shapes;
	}
	
	/**
	 * Returns the square of half the smaller of web and flange thickness. Without either, it falls
	 * back to the squared default tolerance, or 1e-12 when that is also null.
	 */
	public static double getConnectionToleranceSquared(Profile profile, LengthMeasure defaultTolerance,
			ParameterContext context)
	{
		LengthMeasure webThickness = prTB.getProfileThickness(profile, context);
		LengthMeasure flangeThickness = prTB.getProfileFlangeThickness(profile, context);
		// Remains null only when both web and flange thickness are missing.
		Double minThickness = null;
		
		// in most cases the profile traceline will be equivalent to the neutral axis. Otherwise the
		// connection face may protrude the original part. Assuming a thin walled structure we use the
		// smaller
		// of web and flange thickness
		if (webThickness == null)
		{
			if (flangeThickness != null)
			{
				minThickness = flangeThickness.doubleValue();
			}
		}
		else
		{
			if (flangeThickness != null)
			{
				minThickness = Math.min(Math.abs(webThickness.doubleValue()), Math.abs(flangeThickness.doubleValue()));
			}
			else
			{
				minThickness = webThickness.doubleValue();
			}
		}
		
		double tol;
		// For example, web 0.012 and flange 0.016 give min 0.012 and 0.25 * 0.012^2 = 0.000036. A
		// default of 0.001 with no thickness data gives 0.000001.
		if (minThickness == null)
		{
			tol = (defaultTolerance == null) ? 1e-12 : defaultTolerance.doubleValue() * defaultTolerance.doubleValue();
			log.warn("connection tolerance for Profile " + profile.getPathName() + " is set to default ("
					+ tol + ") due to missing crosssection data");
		}
		else
		{
			// squared half of the minimum thickness
			tol = 0.25 * minThickness * minThickness;
		}
		
		return tol;
	}
}
