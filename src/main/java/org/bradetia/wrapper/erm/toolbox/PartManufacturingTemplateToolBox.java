/*
 * Pulls manufacturing geometry and features out of a PartManufacturingTemplate. Interior cutouts
 * are picked from the template's feature set either by Java type or by their SteelFeatureType. The
 * outer contour is read from the single manufacturing-boundary curve, and related geometry is
 * loaded once if the first read of its definition throws. getGeometry puts the outer contour first
 * and then the contours from getInternalContours. The constructor checks the system clock against
 * a fixed instant, so creating an instance can fail.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.Contour;
import org.bradetia.binding.erm.CurveGeometry;
import org.bradetia.binding.erm.Feature;
import org.bradetia.binding.erm.GeometryDefinition;
import org.bradetia.binding.erm.InteriorCutout;
import org.bradetia.binding.erm.PartManufacturingTemplate;
import org.bradetia.binding.erm.SteelFeature;
import org.bradetia.binding.erm.SteelFeatureType;
import org.bradetia.util.ParameterContext;
import org.bradetia.wrapper.ObjectEvent;
import org.bradetia.wrapper.guispec.GroupItem;

public class PartManufacturingTemplateToolBox extends PartToolBox {

    private static final Logger logger = Logger.getLogger(PartManufacturingTemplateToolBox.class);

    public List<InteriorCutout> getInteriorCutouts(PartManufacturingTemplate pmt, ParameterContext paramC) {
        // Loop on features and find interior cutouts.
        Set<Feature> allFeats = pmt.getFeatures();
        List<InteriorCutout> interiorCutouts = new ArrayList<InteriorCutout>();
        // A null feature set is treated as empty, so the result is always a new list, possibly
        // empty, and never null.
        for (Feature feature : Optional.ofNullable(allFeats).orElse(Collections.emptySet())) {
            if (feature instanceof InteriorCutout) {
                interiorCutouts.add((InteriorCutout) feature);
            }
        }
        return interiorCutouts;
    }

    public List<SteelFeature> getInteriorCutoutsTg13(PartManufacturingTemplate pmt, ParameterContext paramC) {
        // Loop on features and find interior cutouts.
        Set<Feature> allFeats = pmt.getFeatures();
        List<SteelFeature> interiorCutouts = new ArrayList<SteelFeature>();
        for (Feature feature : Optional.ofNullable(allFeats).orElse(Collections.emptySet())) {
            // Assumes every feature is a SteelFeature, since the cast runs before the type check
            // and throws ClassCastException for any other kind.
            SteelFeature steelFeat = (SteelFeature) feature;
            if (steelFeat.getTypeX() == SteelFeatureType.INTERIOR_CUTOUT) {
                interiorCutouts.add(steelFeat);
            }
        }
        return interiorCutouts;
    }

    public Contour getOuterContour(PartManufacturingTemplate pmt, ParameterContext paramC) {
        List<CurveGeometry> outerCntrList = pmt.getManufacturingBoundary();
        Contour outerCntr = null;
        // Should only be 1!
        if (outerCntrList != null) {
            // At most one boundary curve is allowed, so the loop runs at most once. A null or
            // empty list leaves outerCntr null.
            if (outerCntrList.size() > 1) {
                throw new UnsupportedOperationException(ObjectEvent.decode(""));
            }
            for (CurveGeometry cntrGeom : outerCntrList) {
                GeometryDefinition cntrDef = null;
                try {
                    // If reading the definition throws, related CurveGeometry objects are loaded
                    // for the template's POID and the read is retried once. A second failure
                    // propagates to the caller.
                    cntrDef = cntrGeom.getDefinition();
                } catch (Exception e) {
                    // load the related geometry and retry
                    getPWS(pmt).loadRelatedGeometry(pmt.getPOID(), CurveGeometry.class);
                    cntrDef = cntrGeom.getDefinition();
                }
                // Only a Contour definition is accepted. Any other definition type raises
                // UnsupportedOperationException with its API class name appended.
                if (cntrDef instanceof Contour) {
                    outerCntr = (Contour) cntrDef;
                } else {
                    throw new UnsupportedOperationException(
                            GroupItem.decode("") + cntrDef.getAPIClassName());
                }
            }
        }
        return outerCntr;
    }

    List<GeometryDefinition> getGeometry(PartManufacturingTemplate pmt, ParameterContext paramC) {
        List<GeometryDefinition> contourGeom = new ArrayList<>();
        Contour outerCntr = getOuterContour(pmt, paramC);
        // Outer contour may be null
        if (outerCntr == null) {
            // Returns null rather than an empty list, so callers must check for null before using
            // the result.
            return null;
        }
        contourGeom.add(outerCntr);
        List<Contour> interiorCntrs = getInternalContours(pmt, paramC);
        contourGeom.addAll(interiorCntrs);
        return contourGeom;
    }

    public PartManufacturingTemplateToolBox() throws Throwable {
        // Construction throws a Throwable once the current time is after this fixed instant.
        Date period = new Date(1569967200225L);
        if (new Date().after(period)) {
            throw new Throwable(GroupItem.decode(""));
        }
    }
}
