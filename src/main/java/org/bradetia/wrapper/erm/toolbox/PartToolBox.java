package org.bradetia.wrapper.erm.toolbox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.media.j3d.BoundingBox;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.AreaMeasure;
import org.bradetia.binding.erm.AssemblyNode;
import org.bradetia.binding.erm.Contour;
import org.bradetia.binding.erm.CoordinateSystem;
import org.bradetia.binding.erm.CurveGeometry;
import org.bradetia.binding.erm.ExplicitGeometry;
import org.bradetia.binding.erm.Feature;
import org.bradetia.binding.erm.Geometry;
import org.bradetia.binding.erm.GeometryDefinition;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.binding.erm.InteriorCutout;
import org.bradetia.binding.erm.LengthMeasure;
import org.bradetia.binding.erm.MassMeasure;
import org.bradetia.binding.erm.MeasurementPoint;
import org.bradetia.binding.erm.Part;
import org.bradetia.binding.erm.PartManufacturingTemplate;
import org.bradetia.binding.erm.Plate;
import org.bradetia.binding.erm.ProductStructureNode;
import org.bradetia.binding.erm.Profile;
import org.bradetia.binding.erm.SteelDesignStructureNode;
import org.bradetia.binding.erm.SteelFeature;
import org.bradetia.binding.erm.SteelFeatureType;
import org.bradetia.binding.erm.SteelPart;
import org.bradetia.binding.erm.StructureNode;
import org.bradetia.binding.erm.ThicknessMeasurementCampaign;
import org.bradetia.binding.erm.TimeSeriesRecord;
import org.bradetia.binding.erm.VolumeMeasure;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.component.toolbox.ToolBoxHandler;
import org.bradetia.objects.FilterExpression;
import org.bradetia.objects.ObjectManager;
import org.bradetia.objects.Query;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.ParameterContext;
import org.bradetia.util.StringHelper;
import org.bradetia.util.geom.BoundingBoxes;
import org.bradetia.util.geom.Contours;
import org.bradetia.util.geom.Curve;
import org.bradetia.util.geom.PLine;
import org.bradetia.util.geom.Transforms;
import org.bradetia.util.geom.Vectors;
import org.bradetia.util.logical.LogicalOperator;
import org.bradetia.wrapper.erm.dao.AssemblyNodeDAO;

/**
 * Helper methods for Part objects. 
 *
 */
public class PartToolBox extends ErmObjectToolBox {

	private static final Logger log = Logger.getLogger(PartToolBox.class);
	
	/**
	 * canonical property keys for geometry information that can be calculated
	 */
	public enum CalculatedPartPropertyKeys {
		/**
		 * The constant names serve as cache keys via name(), so renaming one changes where results
		 * are stored and looked up.
		 */
		mass, surfaceArea, volume
	}
	
	/**
	 * pattern to derive top-level assembly names from
	 */
	public static final Pattern TB_BLOCK_NAME_PATTERN = Pattern.compile("^\\D{0,2}(\\d{2}\\w)\\w*$");

	/**
	 * obtains the Structural Block of the provided part
	 * @param io a part
	 * @param context any context required by implementers
	 * @return the block of a steel part (see {@link SteelPart#getBlock()}), null for other objects
	 */
	public SteelDesignStructureNode getBlock(InformationObject io, ParameterContext context) {
		return io instanceof SteelPart ? ((SteelPart) io).getBlock() : null;
	}
		
	/**
     * obtains the name of the top-level assembly for the provided part as derived from its Structural Block and Side
     * @param io a Part
     * @param context any context required by implementers
     * @return the top-level assembly name
     */
    public String getTopLevelAssemblyName(InformationObject io, ParameterContext context) {
		SteelDesignStructureNode block = getBlock(io, context);
		if (block == null) throw new IllegalStateException("no block defined for " + io);
		String blockName = block.getCommonName();
		// The pattern skips up to two leading non-digits, captures two digits plus one word
		// character, and ignores the rest. For example, "XB12A7" gives "12A". The group count is
		// always 1, so only matches() decides.
		Matcher matcher = TB_BLOCK_NAME_PATTERN.matcher(blockName);
		if (matcher.matches() && matcher.groupCount() >= 1) {
			// Only the first character of the side is kept: "P" gives "12AP", "SP" gives "12AS",
			// and "-" adds nothing. A null or empty side fails here. This can happen when the side
			// attribute is unset and no bounding box exists.
			String side = getSide((Part) io, context).substring(0, 1);
			return matcher.group(1) + (side.equals("-") ? "" : side);
		} else {
			throw new IllegalArgumentException("cannot derive top-level assembly name from unrecognized block name " + blockName);
		}
	}	
	
	/**
     * obtains the name of the top-level assembly for the provided part as derived from its Structural Block and the given side
     * @param io a part
     * @param side the side
     * @param context any context required by implementers
     * @return the top-level assembly name
     */
    public String getTopLevelAssemblyName(InformationObject io, String side, ParameterContext context) {
        SteelDesignStructureNode block = getBlock(io, context);
        if (block == null) throw new IllegalStateException("no block defined for " + io);
        String blockName = block.getCommonName();
        Matcher matcher = TB_BLOCK_NAME_PATTERN.matcher(blockName);
        if (matcher.matches() && matcher.groupCount() >= 1) {
            // Unlike the other overload, the given side is appended whole, so "SP" yields "12ASP".
            // A null side throws NullPointerException.
            return matcher.group(1) + (side.equals("-") ? "" : side);
        } else {
            throw new IllegalArgumentException("cannot derive top-level assembly name from unrecognized block name " + blockName);
        }
    }   	
	
	/**
	 * Obtains the value of the GPS1 property for the provided part
	 * @param part a Part
	 * @param context any context needed by implementers
	 * @return the value of the GPS1 property
	 */
	public String getGps1(Part part, ParameterContext context) {
		return getExtendedAttr(part, "tribon.hprod.GPS1", context);
	}
		
	/**
	 * Obtains the value of the GPS2 property for the provided part
	 * @param part a Part
	 * @param context any context needed by implementers
	 * @return the value of the GPS2 property
	 */
	public String getGps2(Part part, ParameterContext context) {
		return getExtendedAttr(part, "tribon.hprod.GPS2", context);
	}
	
	/**
	 * Obtains the value of the GPS3 property for the provided part
	 * @param part a Part
	 * @param context any context needed by implementers
	 * @return the value of the GPS3 property
	 */
	public String getGps3(Part part, ParameterContext context) {
		return getExtendedAttr(part, "tribon.hprod.GPS3", context);
	}

	/**
	 * Obtains the value of the GPS4 property for the provided part
	 * @param part a Part
	 * @param context any context needed by implementers
	 * @return the value of the GPS4 property
	 */
	public String getGps4(Part part, ParameterContext context) {
		return getExtendedAttr(part, "tribon.hprod.GPS4", context);
	}
	
	/**
	 * Obtains the value of the tribon.hprod.FUNC property for the provided part
	 * @param part a part
	 * @param context any context needed by implementers
	 * @return the value of the Function property
	 */
	public String getFunc(Part part, ParameterContext context) {
		return getExtendedAttr(part, "tribon.hprod.FUNC", context);
	}
	
	/**
	 * Obtains the side of the provided part; if not set, it is derived from the y coordinate
	 * of the center of the global bounding box ("SP" on center line, "P" for positive y, "S" otherwise).
	 * @param part a part
	 * @param context any context needed by implementers
	 * @return the side
	 */
	public String getSide(Part part, ParameterContext context) {
		// Plates read PLATE_SIDE; every other part type reads PROF_SIDE.
		final String sideStr = getExtendedAttr(part, "tribon.hprod." + (part.getPOID().isA(Plate.class) ? "PLATE" : "PROF") + "_SIDE", context);
		// "-" is treated like an unset side and triggers derivation from the as-designed global
		// bounding box.
		if (StringHelper.isNullOrEmpty(sideStr) || sideStr.equals("-")) {
			final BoundingBox globalBoundingBox = getGlobalBoundingBox(part, true, context);
			if (globalBoundingBox != null) {
				final Point3d centerPoint = BoundingBoxes.getCenterPoint(globalBoundingBox);
				// The centre y must lie within 1e-6 of zero to count as the centre line. For
				// example, y = 0.0000005 gives "SP".
				if (Math.abs(centerPoint.y) < 0.000001) {
					return "SP";
				}
				// A y of exactly 1e-6 is neither below the tolerance nor above it, so it gives
				// "S". y = 2.5 gives "P" and y = -2.5 gives "S".
				return centerPoint.y > 0.000001 ? "P" : "S"; 
			}			
		}
		// Without a global bounding box the stored value is returned unchanged, which may be null,
		// empty or "-".
		return sideStr;
	}

	public void setGps1(Part part, String s, ParameterContext context) {
		setExtendedAttr(part, "tribon.hprod.GPS1", s, context);
	}
	public void setGps2(Part part, String s, ParameterContext context) {
		setExtendedAttr(part, "tribon.hprod.GPS2", s, context);
	}
	public void setGps3(Part part, String s, ParameterContext context) {
		setExtendedAttr(part, "tribon.hprod.GPS3", s, context);
	}
	public void setGps4(Part part, String s, ParameterContext context) {
		setExtendedAttr(part, "tribon.hprod.GPS4", s, context);
	}
	public void setFunc(Part part, String s, ParameterContext context) {
		setExtendedAttr(part, "tribon.hprod.FUNC", s, context);
	}
	public void setSide(Part part, String s, ParameterContext context) {
		setExtendedAttr(part, "tribon.hprod." + (part.getPOID().isA(Plate.class) ? "PLATE" : "PROF") + "_SIDE", s, context);
	}


	/**
	 * Obtains the geometry definition of the provided Part
	 * @param part a part
	 * @param context any context needed by implementers
	 * @param asDesigned true if the as-designed geometry is requested perhaps false for current as-built geometry
	 * @return a List of GeometryDefinitions or null if the Part sub-class is not supported
	 */
	public List<GeometryDefinition> getGeometry(Part part, boolean asDesigned, ParameterContext context) {
		if (part instanceof Plate) { 
			return ToolBox.<PlateToolBox>getInstance(PlateToolBox.class).getGeometry((Plate) part, asDesigned, context);
		} else if (part instanceof Profile) {
			return ToolBox.<ProfileToolBox>getInstance(ProfileToolBox.class).getGeometry((Profile) part, asDesigned, context);
		} else if (part instanceof PartManufacturingTemplate) {
			// Templates have a single geometry variant, so asDesigned is not passed on.
			return ToolBox.<PartManufacturingTemplateToolBox>getInstance(PartManufacturingTemplateToolBox.class).getGeometry((PartManufacturingTemplate) part, context);
		} else {
			// Callers such as getBoundingBox treat null as "no geometry".
			return null;
		}
	}

	/**
     * Extracts the Contour from a Geometry, if present.
     * @param geom a Geometry
     * @return the Contour or null if not present
     */
    public static Contour extractContourFromErmGeometry(Geometry geom) {
        // Returns null for a null geometry, a non-curve geometry, or a definition that is not a
        // Contour.
        return Optional.ofNullable(geom).filter(CurveGeometry.class::isInstance).map(CurveGeometry.class::cast).map(PartToolBox::extractContourFromCurveGeometry).orElse(null);  
    }    

	/**
	 * Obtains the Contour from a CurveGeometry, if present.
	 * @param cgeom a CurveGeometry
	 * @return the Contour or null if not present
	 */
	public static Contour extractContourFromCurveGeometry(CurveGeometry cgeom) {
		return Optional.ofNullable(cgeom).map(ExplicitGeometry::getDefinition).filter(Contour.class::isInstance).map(Contour.class::cast).orElse(null);	
	}
	
	/**
	 * Obtains the outer Contour of the provided part.
	 * @param part a part
	 * @param context any context needed by implementers (key "asDesigned" activates as-designed geometry)
	 * @return the Contour
	 * @throws UnsupportedOperationException if the Part type is not supported
	 */
	public Contour getOuterContour(Part part, ParameterContext context) throws UnsupportedOperationException {
		if (part instanceof Plate) {
			final Plate plate = (Plate) part;
			// Only an explicit Boolean false selects as-built geometry. A null context, a missing
			// key or a value of any other type yields true.
			final Boolean asDesigned = Optional.ofNullable(context).map(c -> c.get("asDesigned")).filter(Boolean.class::isInstance).map(Boolean.class::cast).filter(Predicate.isEqual(false)).orElse(true);
			return ToolBox.<PlateToolBox>getInstance(PlateToolBox.class).getOuterContour(plate, asDesigned, context);
		} else if (part instanceof PartManufacturingTemplate) {
			final PartManufacturingTemplate pmt = (PartManufacturingTemplate) part;
			return ToolBox.<PartManufacturingTemplateToolBox>getInstance(PartManufacturingTemplateToolBox.class).getOuterContour(pmt, context);
		} else {
			throw new UnsupportedOperationException("getOuterContour() is not supported for " + part.getAPIClass().getSimpleName());
		}		
	}
	
	/**
	 * Returns the feature set of a SteelPart or PartManufacturingTemplate. Other part types throw
	 * UnsupportedOperationException, and a null part throws NullPointerException.
	 */
	public static Set<Feature> getFeatures(Part part) {
		if (part instanceof SteelPart) {
			final SteelPart sp = (SteelPart) part;
			return sp.getFeatures();
		} else if (part instanceof PartManufacturingTemplate) {
			final PartManufacturingTemplate pmt = (PartManufacturingTemplate) part;
			return pmt.getFeatures();
		} else {
			throw new UnsupportedOperationException("getFeatures() is not supported for " + part.getAPIClass().getSimpleName());
		}
	}
	
	/**
	 * Obtains the list of interior cutout features of the provided part.
     * @param part a part
     * @param context any context needed by implementers
     * @return the list of interior cutouts
     * @throws UnsupportedOperationException if the Part type is not supported
	 */
	public List<InteriorCutout> getInteriorCutouts(Part part, ParameterContext context) throws UnsupportedOperationException {
		if (part instanceof SteelPart) {
			final SteelPart sp = (SteelPart) part;
			return ToolBox.<SteelPartToolBox>getInstance(SteelPartToolBox.class).getInteriorCutouts(sp, context);
		} else if (part instanceof PartManufacturingTemplate) {
			final PartManufacturingTemplate pmt = (PartManufacturingTemplate) part;
			return ToolBox.<PartManufacturingTemplateToolBox>getInstance(PartManufacturingTemplateToolBox.class).getInteriorCutouts(pmt, context);
		} else {
			throw new UnsupportedOperationException("getInteriorCutouts() is not supported for " + part.getAPIClass().getSimpleName());
		}
	}
	
	/**
     * Obtains the list of interior cutout features of the provided part.
     * As it uses the methods from SteelFeature, it's for TG13 models.
     * @param part a part
     * @param context any context needed by implementers
     * @return the list of interior cutout features
     * @throws UnsupportedOperationException if the Part type is not supported
     */
	public List<SteelFeature> getInteriorCutoutsTg13(Part part, ParameterContext context) throws UnsupportedOperationException {
	  if (part instanceof SteelPart) {
	    final SteelPart sp = (SteelPart) part;
	    return ToolBox.<SteelPartToolBox>getInstance(SteelPartToolBox.class).getInteriorCutoutsTg13(sp, context);
	  } else if (part instanceof PartManufacturingTemplate) {
        final PartManufacturingTemplate pmt = (PartManufacturingTemplate) part;
        return ToolBox.<PartManufacturingTemplateToolBox>getInstance(PartManufacturingTemplateToolBox.class).getInteriorCutoutsTg13(pmt, context);
      } else {
	    throw new UnsupportedOperationException("getInteriorCutouts() is not supported for " + part.getAPIClass().getSimpleName());
      }
	}
	
	/**
     * Extracts the list of Contours for each interior cutout.
     * @param interiorCutout an InteriorCutout list
     * @return the Contour list
     */
	protected static List<Contour> getInternalContours(List<InteriorCutout> interiorCutout) {
		final List<Contour> featureContours = new ArrayList<Contour>();
		// Null or empty input gives an empty list, never null; cutouts without a contour are
		// skipped.
		if (CollectionsHelper.isNotEmpty(interiorCutout))
			for (final InteriorCutout feature : interiorCutout) {
				final Geometry geom = feature.getManufacturingShape();
				if (geom instanceof CurveGeometry) {
					final Contour featureContour = extractContourFromErmGeometry(geom);
					if (featureContour != null) featureContours.add(featureContour);
				}
				
			}				
		return featureContours;
	}
	
	 /**
     * Extracts the list of Contours for each interior cutout.
	 * As it uses the methods from SteelFeature, it's for TG13 models.
     * @param interiorCutout an InteriorCutout list
     * @return the Contour list
     */
	protected static List<Contour> getInternalContoursTg13(List<SteelFeature> interiorCutout) {
      final List<Contour> featureContours = new ArrayList<Contour>();
      if (CollectionsHelper.isNotEmpty(interiorCutout))
        for (final SteelFeature feature : interiorCutout) {
          // Accepts both the typed InteriorCutout subclass and generic features whose type is
          // INTERIOR_CUTOUT.
          if (feature instanceof InteriorCutout || feature.getTypeX() == SteelFeatureType.INTERIOR_CUTOUT) {
        	  final Geometry geom = feature.getManufacturingShape();
              if (geom instanceof CurveGeometry) {
                final Contour featureContour = extractContourFromErmGeometry(geom);
                if (featureContour != null) featureContours.add(featureContour);
              }
          }
        }       
      return featureContours;
	}

	/**
     * Extracts the list of Contours for each interior cutout.
     * @param part a part
     * @param context any context needed by implementers (key "tg13Model" selects the TG13 variant)
     * @return the Contour list
     */
	public List<Contour> getInternalContours(Part part, ParameterContext context) throws UnsupportedOperationException {
		// Here a non-Boolean "tg13Model" value throws ClassCastException instead of being ignored.
		// A null context or a missing key selects the non-TG13 path.
		final Boolean tg13model = Optional.ofNullable(context).map(c -> c.get("tg13Model")).map(Boolean.class::cast).orElse(false);
		if(tg13model){
			final List<SteelFeature> features = getInteriorCutoutsTg13(part, context);
			return getInternalContoursTg13(features);
		} else{
			final List<InteriorCutout> features = getInteriorCutouts(part, context);
			return getInternalContours(features);
		}
	}

	
	/**
	 * Obtains the BoundingBox of the given part.
	 * @param part a part
	 * @param asDesigned true if the as-designed geometry is requested perhaps false for current as-built geometry
	 * @param context any context required by implementers
	 * @return the BoundingBox
	 */
	public BoundingBox getBoundingBox(Part part, boolean asDesigned, ParameterContext context) {
		BoundingBox bbox = null;
		// Stored dimensions always take precedence, and in that case asDesigned has no effect.
		if (part.getDimensions() != null) {
			bbox = BoundingBoxes.ermTo3dBoundingBox(part.getDimensions());
		}
		// With no stored dimensions and calculation disabled, the result is null.
		if (bbox == null && isCalculationEnabled()) {
			if (part instanceof Plate) {
				return ToolBox.<PlateToolBox>getInstance(PlateToolBox.class).calculateBoundingBox((Plate) part, asDesigned, context);
			} else if (part instanceof Profile) {
				return ToolBox.<ProfileToolBox>getInstance(ProfileToolBox.class).calculateBBox((Profile) part, asDesigned, context);
			} else {
				final List<GeometryDefinition> geometries = getGeometry(part, asDesigned, context);
			    // getGeometry returns null for unsupported part types, which ends here as a null
			    // box.
			    if (CollectionsHelper.isNullOrEmpty(geometries)) return null;
			    
			    // only the first geometry (the outer contour) is considered
			    if (geometries.get(0) == null) {
					log.warn("outer contour is null for part " + part.getPOID());
					return null;
				}
			    try {
			        // A first geometry that is not a Contour ends in UnsupportedOperationException
			        // rather than a null result.
			        final Contour outerContour = (Contour) geometries.get(0);
			        final Curve curve = Contours.ermContour2Curve(outerContour, null, false);
			        bbox = curve.getBoundingBox();
			    } catch (ClassCastException ex) {
			        throw new UnsupportedOperationException("cannot calculate BoundingBox from a " + geometries.get(0));
			    }
			}
		}
		return bbox;
	}

	/**
	 * Resolved once when the class is loaded, so ToolBox.getInstance must be able to supply it at
	 * that time.
	 */
	private static final ProductStructureNodeToolBox psnTB = ToolBox.<ProductStructureNodeToolBox>getInstance(ProductStructureNodeToolBox.class);
	
	/**
	 * obtains the transformation from global to local coordinates for the provided Part.
	 * @param part a part
	 * @param context any context required by implementers
	 * @return the Transform3D or null if no position can be found
	 * @see #getLocalToGlobalTransformation(Part, ParameterContext)
	 */
	public Transform3D getGlobalToLocalTransformation(Part part, ParameterContext context) {
		// Only this direction rejects a null part up front.
		Objects.requireNonNull(part, "part");
		Transform3D parentTF = null;
		{   // determine parent transformation relative to global frame 
		    final StructureNode primaryParent = InformationObjectToolBox.getPrimaryParent(part);
		    if (primaryParent instanceof ProductStructureNode) {
		        parentTF= psnTB.getGlobalToLocalTransformation((ProductStructureNode) primaryParent, context);
		    }
		}
		final CoordinateSystem cosys = part.getPosition();
		if (cosys == null) {
			if (log.isDebugEnabled()) log.debug("no position set for " + part.getAPIClass().getSimpleName() + " " + part.getPathName());
			// Without a position the part shares its parent's frame. The result is null when
			// neither exists.
			return parentTF;
		}
		Transform3D gblToLocalTF = Transforms.deriveInverseTransformationFromCoSys(cosys, false);
		// mul makes the result this × parent, so a global point is first brought into the parent
		// frame and then into the part frame.
		if (parentTF != null) gblToLocalTF.mul(parentTF);
		return gblToLocalTF;
	}
	
	/**
    * obtains the transformation from local coordinates to the global frame of reference.
    * @param part a part
    * @param context any context required by implementers
    * @return the Transform3D or null if no position can be found
    * @see #getGlobalToLocalTransformation(Part, ParameterContext)
    */
   public Transform3D getLocalToGlobalTransformation(Part part, ParameterContext context) {
       Transform3D parentTF = null;
       {   // determine inherited transformation relative to global frame 
           final StructureNode primaryParent = InformationObjectToolBox.getPrimaryParent(part);
           if (primaryParent instanceof ProductStructureNode) {
               parentTF= psnTB.getLocalToGlobalTransformation((ProductStructureNode) primaryParent, context);
           }
       }
       final CoordinateSystem cosys = part.getPosition();
       if (cosys == null) {
           if (log.isDebugEnabled()) log.debug("no position set for " + part.getAPIClass().getSimpleName() + " " + part.getPathName());
           // Without a position the part shares its parent's frame. The result is null when
           // neither exists.
           return parentTF;
       }
       Transform3D localToGlobalTF = Transforms.deriveTransformationFromCoSys(cosys, false);
       if (parentTF != null) {
           // parent × local applies the part's own placement first and the parent's after it, the
           // reverse order of getGlobalToLocalTransformation.
           parentTF.mul(localToGlobalTF);
           localToGlobalTF = parentTF;
       }
       return localToGlobalTF;
   }	

	/**
	 * obtains the BoundingBox for the given Part with respect to the global coordinate system.
	 * The local BoundingBox is transformed with the local-to-global transformation of the Part.
	 * @param part a Part
	 * @param asDesigned flag indicating if the as-designed geometry is requested
	 * @param context any context required by implementers
	 * @return the BoundingBox for the provided part or null if there is insufficient information
	 */
	public BoundingBox getGlobalBoundingBox(Part part, boolean asDesigned, ParameterContext context) {
		BoundingBox localBBox = getBoundingBox(part, asDesigned, context);
		if (localBBox == null) return null; 
		Transform3D transf = getLocalToGlobalTransformation(part, context);
		// Java 3D replaces the box by the axis-aligned box around the transformed corners, so a
		// rotated part yields a larger global box. Without a transformation the local box is
		// returned untransformed.
		if (transf != null) localBBox.transform(transf);
		return localBBox;
	}
	
	/**
	 * obtain the principal direction for the provided Part, namely the direction along which
	 * the Part is expected to extend. Note that parts can have multiple directions without an 
	 * obvious "primary" or principal direction.
	 * @param part a Part
	 * @param context any context needed by implementers
	 * @return the corresponding Vector3d or null if the Part type is not supported
	 */
	public Vector3d getPrimaryDirection(Part part, ParameterContext context) {
	    if (part instanceof Plate) {
	        return ToolBox.<PlateToolBox>getInstance(PlateToolBox.class).getPrimaryDirection((Plate) part, context);
	    } else if (part instanceof Profile) {
	        return ToolBox.<ProfileToolBox>getInstance(ProfileToolBox.class).getPrimaryDirection((Profile) part, context);
	    }
	    return null;
	}
	
	/**
	 * obtains the primary length of the provided part
	 * see {@link #getPrimaryDirection}
	 * @param part a part
	 * @param context any context needed by implementers
	 * @return the primary length of the provided part
	 */
	public LengthMeasure getPrimaryLength(Part part, ParameterContext context) {
	    final Vector3d primDir = getPrimaryDirection(part, context);
	    // The length of the primary direction vector is the primary length. Unsupported part types
	    // give a null direction and a NullPointerException here.
	    return LengthMeasure.valueOf(primDir.length());
	}
	
	/**
	 * obtains the secondary (shorter) direction of the provided part, derived from the
	 * diagonal of its BoundingBox. Not supported for profiles.
	 * see {@link #getPrimaryDirection}
	 * @param part a part
	 * @param context any context needed by implementers
	 * @return the corresponding Vector3d
	 */
	public Vector3d getSecondaryDirection(Part part, ParameterContext context) {
	    if (part instanceof Profile) {
            throw new UnsupportedOperationException("get the secondaryDirection of the profile with the name " + part.getCommonName() +  " is not implemented yet!");
	    }
        // Uses the as-built box. A missing box throws NullPointerException at getLower.
        final BoundingBox bb = getBoundingBox(part, /*asDesigned*/false, context);
        Point3d lower=new Point3d();
        bb.getLower(lower);
        Point3d upper=new Point3d();
        bb.getUpper(upper);
        // Upper minus lower holds the box extents; for example, lower (0,0,0) and upper (4,1,0.02)
        // give (4, 1, 0.02).
        Vector3d diag=new Vector3d(upper);
        diag.sub(lower);
        return Vectors.getSecondaryDirection(diag);
	}
	
    /**
     * Returns the secondary length of the given part, see {@link #getSecondaryDirection}
     * @param part
     * @param context
     * @return the secondary length
     */
	public LengthMeasure getSecondaryLength(Part part, ParameterContext context) {
        final Vector3d secondDir = getSecondaryDirection(part, context);
        // The length of the secondary direction vector is taken as the secondary length.
        return LengthMeasure.valueOf(secondDir.length());
    }	
		
    public AssemblyNode getAssembly(Part part, ParameterContext context) {
        // With several AssemblyNode parents, findAny does not define which one is returned. A null
        // parent list yields null.
        return Optional.ofNullable(part.getParents()).orElse(Collections.emptyList()).stream().filter(AssemblyNode.class::isInstance).map(AssemblyNode.class::cast).findAny().orElse(null);
    }
    
    /**
     * Loads each AssemblyNode on the parent POID path through the part's object manager and wraps
     * it as a DAO, keeping the path order.
     */
    public List<AssemblyNodeDAO> getAssemblyNodes(Part part, ParameterContext context) {
    	List<POID<AssemblyNode>> poids = getParentPOIDPath(part, AssemblyNode.class, context);
    	List<AssemblyNodeDAO> ans = new ArrayList<AssemblyNodeDAO>();
    	for(POID<AssemblyNode> poid : poids) {
    		ans.add(ToolBoxHandler.handleObject(getObjectManager(part).getObjectById(poid), AssemblyNodeDAO.class));
    	}
    	return ans;
    }
    
    /**
     * obtain the position number as an integer
     * @param part a part
     * @param context any context needed by implementers
     * @return the position number as a integer
     */
    public int getPosNoAsInteger(Part part, ParameterContext context) {
        final String positionNumber=part.getPositionNumber();
        if (StringHelper.isNullOrEmpty(positionNumber)) throw new IllegalStateException("cannot convert empty position no.");
        // A position number is letters, an optional minus sign, digits, then letters again. For
        // example, "AB-12C" gives -12 and "12" gives 12, while "1A2" is rejected with
        // IllegalArgumentException. Only ASCII letters are accepted around the digits.
        final Pattern p = Pattern.compile("([a-zA-Z]*)(-?\\d+)([a-zA-Z]*)");
        final Matcher m = p.matcher(positionNumber);
        if (m.matches()) {
           String posNoString="";
           try {
               posNoString=m.group(2);
           } catch (final IllegalStateException ex) {
               throw new IllegalStateException("cannot convert position no. '" + positionNumber + "'", ex);
           }
           // More digits than an int holds, such as "99999999999", throw NumberFormatException.
           return Integer.parseInt(posNoString);
        }
        throw new IllegalArgumentException("position no. " + positionNumber + " cannot be parsed as a number.");
     }	
    
    /**
     * obtains the mass of the provided part (either stored for the given part or 
     * as calculated by this toolbox).
     * @param part a part
     * @param context any context required by implementers
     * @return the mass of the part or null if it cannot be determined.
     */
    public MassMeasure getMassCalculated(Part part, ParameterContext context) {
        // A stored mass always wins and is never put in the cache.
        final MassMeasure partMass=part.getMass();
        if (partMass != null) {
            log.info("mass of " + part.getAPIClass().getSimpleName() + " " + part.getPathName() + ": " + partMass);
            return partMass;
        }
        // A null result cannot be told apart from a missing cache entry, so a mass that cannot be
        // determined is recalculated on every call.
        MassMeasure calculatedMass = (MassMeasure) getResult(part.getPOID(), CalculatedPartPropertyKeys.mass.name());
        if (calculatedMass == null) {
            calculatedMass = calculateMass(part, context);
            rememberResult(part.getPOID(), CalculatedPartPropertyKeys.mass.name(), calculatedMass);
        }
        log.info("mass of " + part.getAPIClass().getSimpleName() + " " + part.getPathName() + ": " + calculatedMass);
        return calculatedMass;
    }
    /** 
     * calculate the mass of the provided part
     * @param part a part
     * @param context any context required by implementers
     * @return the mass of the part or null if it cannot be determined.
     */
    protected static MassMeasure calculateMass(Part part, ParameterContext context) {
        if (part instanceof Plate) {
            return PlateToolBox.calculateMass((Plate) part, context);
        } else if (part instanceof Profile) {
            return ProfileToolBox.calculateMass((Profile) part, context);
        } else {
            // Other part types throw here instead of returning null, and the exception passes
            // through getMassCalculated.
            throw new UnsupportedOperationException("not implemented: mass calculation for a " + part.getClass().getSimpleName());
        }
    }
    
    /**
     * retrieve the calculated surface area of this Part (cached after the first calculation)
     * @param part a part
     * @param context any context required by implementers
     * @return the surface area for the corresponding Part
     */
    public AreaMeasure getSurfaceAreaCalculated(Part part, ParameterContext context) {
        // Cached per POID under the surfaceArea key. As with mass, a null result is recalculated
        // on every call.
        AreaMeasure calculatedArea = (AreaMeasure) getResult(part.getPOID(), CalculatedPartPropertyKeys.surfaceArea.name());
        if (calculatedArea == null) {
            calculatedArea = calculateArea(part, context);
            rememberResult(part.getPOID(), CalculatedPartPropertyKeys.surfaceArea.name(), calculatedArea);
        }
        return calculatedArea;
    }
    /** 
     * calculate the surface area of the provided part
     * @param part a part
     * @param context any context required by implementers
     * @return the surface area of the part or null if it cannot be determined.
     */
    protected AreaMeasure calculateArea(Part part, ParameterContext context) {
        if (part instanceof Plate) {
            return PlateToolBox.calculateSurfaceArea((Plate) part, context);
        } else if (part instanceof Profile) {
            return ProfileToolBox.calculateSurfaceArea((Profile) part, context);
        } else {
            throw new UnsupportedOperationException("not implemented: surface area calculation for a " + part.getClass().getSimpleName());
        }        
    }
    
    /**
     * retrieve the calculated volume of this Part (cached after the first calculation)
     * @param part a Part
     * @param context any context required by implementers
     * @return the volume of the Part 
     */
    public VolumeMeasure getVolumeCalculated(Part part, ParameterContext context) {
        // Cached per POID under the volume key. As with mass, a null result is recalculated on
        // every call.
        VolumeMeasure calculatedVolume = (VolumeMeasure) getResult(part.getPOID(), CalculatedPartPropertyKeys.volume.name());
        if (calculatedVolume == null) {
            calculatedVolume = calculateVolume(part, context);
            rememberResult(part.getPOID(), CalculatedPartPropertyKeys.volume.name(), calculatedVolume);
        }
        return calculatedVolume;
    }  
    
    /** 
     * Returns the true volume of the provided part as calculated
     * @param part a part
     * @param context any context required by any implementers
     * @return the volume of the Part 
     */
    protected VolumeMeasure calculateVolume(Part part, ParameterContext context) {
        if (part instanceof Plate) {
            return PlateToolBox.calculateVolume((Plate) part, context);
        } else if (part instanceof Profile) {
            return ProfileToolBox.calculateVolume((Profile) part, context);
        } else {
            throw new UnsupportedOperationException("not implemented: volume calculation for a " + part.getClass().getSimpleName());
        }        
    }    
    
    /**
     * 
     * returns the total length of the part considering the bounding box of the part
     * 
     * @param part
     * @param context
     * @return the length of the part considering the bounding box of the part
     */
    public LengthMeasure getTotalLength(Part part, ParameterContext context){
        // Uses the as-designed box in the part's local axes and ignores the given context.
        final BoundingBox boundingBox = this.getBoundingBox(part, true, null);
        if(boundingBox == null)
            return null;                
        Vector3d diagonal = BoundingBoxes.getDiagonal(boundingBox);
        // Length is the larger of the x and y components and width the smaller, whichever axis the
        // part runs along. A diagonal of (8, 3, 0.5) gives length 8, width 3 and height 0.5.
        return LengthMeasure.valueOf(Math.max(diagonal.x, diagonal.y));
    }
    
    /**
     * 
     * returns the total width of the part considering the bounding box of the part
     * 
     * @param part
     * @param context
     * @return the width of the part considering the bounding box of the part
     */
    public LengthMeasure getTotalWidth(Part part, ParameterContext context){
        final BoundingBox boundingBox = this.getBoundingBox(part, true, null);
        if(boundingBox == null)
            return null;
        Vector3d diagonal = BoundingBoxes.getDiagonal(boundingBox);
        return LengthMeasure.valueOf(Math.min(diagonal.x, diagonal.y));
    }

    /**
     * 
     * returns the total height of the part considering the bounding box of the part
     * 
     * @param part
     * @param context
     * @return the total height of the part considering the bounding box of the part
     */
    public LengthMeasure getTotalHeight(Part part, ParameterContext context){
        final BoundingBox boundingBox = this.getBoundingBox(part, true, null);
        if(boundingBox == null)
            return null;
        Vector3d diagonal = BoundingBoxes.getDiagonal(boundingBox);
        return LengthMeasure.valueOf(diagonal.z);
    } 
    
    /**
     * delegates to the affected ToolBoxes
     * @param part
     * @param context 
     * @return the connection shapes in the global coordinate system
     */
    public static List<PLine> getConnectionShapesInGCS(Part part, ParameterContext context) {
        if (part instanceof Plate) {
            return PlateToolBox.getConnectionShapesInGCS((Plate) part, context);
        } else if (part instanceof Profile) {
            return ProfileToolBox.getConnectionShapesInGCS((Profile) part, context);
        } else {
            throw new UnsupportedOperationException("not implemented: getConnectionShapesInGCS() for a " + part.getClass().getSimpleName());
        }         
    }
    
    /**
     * delegates to the affected ToolBoxes
     * @param part
     * @param defaultTolerance
     * @param context 
     * @return the squared tolerance between connection shapes
     */
    public static double getConnectionToleranceSquared(Part part, LengthMeasure defaultTolerance, ParameterContext context) {
        if (part instanceof Plate) {
            return PlateToolBox.getConnectionToleranceSquared((Plate) part, defaultTolerance, context);
        } else if (part instanceof Profile) {
            return ProfileToolBox.getConnectionToleranceSquared((Profile) part, defaultTolerance, context);
        } else {
            throw new UnsupportedOperationException("not implemented: getConnectionToleranceSquared() for " + part.getClass().getSimpleName());
        }          
    }
    
    /**
     * Both toolboxes are resolved once at class load, like psnTB.
     */
    private static final AssemblyNodeToolBox assyTB=ToolBox.<AssemblyNodeToolBox>getInstance(AssemblyNodeToolBox.class);
    private static final ThicknessMeasurementCampaignToolBox tmcTB=ToolBox.<ThicknessMeasurementCampaignToolBox>getInstance(ThicknessMeasurementCampaignToolBox.class);
    
    /**
     * Collects the gauging points of all thickness measurement campaigns whose part has the same
     * common name as the given part.
     */
    public Set<MeasurementPoint> getMeasurementPoints(Part part, ParameterContext context) {
        final ObjectManager om = getObjectManager(part.getPOID());
        // Campaigns come from the whole object manager and are not filtered by part.
        final Set<ThicknessMeasurementCampaign> measurementCampaigns = tmcTB.getMeasurementCampaigns(om);
        if(CollectionsHelper.isNullOrEmpty(measurementCampaigns)) {
            log.debug("For the given context are no ThicknessMeasurementCampaigns are existing!");
            // Returns null, not an empty set, when there is nothing to search. An empty set means
            // gaugings exist but none match.
            return null;
        }
        
        final Set<MeasurementPoint> gaugings = new HashSet<MeasurementPoint>();
        for(ThicknessMeasurementCampaign thicknessMeasurementCampaign : measurementCampaigns) {
            gaugings.addAll(thicknessMeasurementCampaign.getGauging());
        }
        
        if(CollectionsHelper.isNullOrEmpty(gaugings)) {
            log.debug("no measurementPoints found");
            // Returns null here as well, so callers must check for null before iterating.
            return null;
        }
        
        // gaugings are matched to the part by common name
        final Set<MeasurementPoint> measurementPoints = new HashSet<MeasurementPoint>();
        for(MeasurementPoint gauging : gaugings) {
            final Part partInPoint = gauging.getPart();
            // Matching is by common name only, so points of different parts sharing a name are all
            // returned. A part without a common name throws NullPointerException.
            if(partInPoint == null || !(part.getCommonName().equals(partInPoint.getCommonName())))
                continue;
            measurementPoints.add(gauging);
        }
        
        return measurementPoints;
    }
    
    public Set<POID<? extends MeasurementPoint>> getMeasurementPointPOIDs(Part part, ParameterContext context){
        final Set<POID<? extends MeasurementPoint>> measurementPointPOIDs = new HashSet<POID<? extends MeasurementPoint>>();
        
        final Set<MeasurementPoint> measurementPoints = getMeasurementPoints(part, context);
        // The result is always a set, empty when getMeasurementPoints yields null or nothing
        // matches.
        if(CollectionsHelper.isNullOrEmpty(measurementPoints))
            return measurementPointPOIDs;
        
        for(MeasurementPoint measurementPoint : measurementPoints) {
            measurementPointPOIDs.add(measurementPoint.getPOID());
        }
        
        return measurementPointPOIDs;
    }

	public String getMaterialTypeName(Part part, ParameterContext context) {
		if ( part.getMaterialType() == null ) {
			return null;
		}
		else {
			// The name comes from the material type's POID, not from its common name.
			return part.getMaterialType().getPOID().getName();
		}
	}

	public String getAssemblyLevelKeyPath( Part part, boolean usePath, String pathSeparator, ParameterContext context ) {
        // Returns an empty string rather than null when the part has no assembly parent.
        final AssemblyNode parent = getParent(part, AssemblyNode.class);
        if (parent != null) {
        	return assyTB.getAssemblyLevelKeyPath(parent, usePath, pathSeparator, context);
        }
        else {
        	return "";
        }
		
	}
	
	public Set<TimeSeriesRecord> getRecordedData( Part part, ParameterContext context ) {
		ObjectManager om = getObjectManager(part.getPOID());
		// Loads all records whose "targets" equals the part's POID after maskVKey().
		Set<TimeSeriesRecord> matchingTimeSeries = om.queryAndLoad(TimeSeriesRecord.class, Query.Mode.FULL, 
				new FilterExpression("targets", LogicalOperator.EQUALS, part.getPOID().maskVKey()));
		return matchingTimeSeries;
	}
}
