/*
 * Builds a plate solid from an outline polygon, a list of hole polygons, a placement transform, a
 * thickness and a material offset, all handed to the inherited generate step. The outline is
 * converted from a Contour, or taken from the lower XY face of a BoundingBox when no contour is
 * given. Inner contours become reversed hole polygons, and the coordinate system becomes the
 * inherited transform. One constructor takes this data directly, another takes only a POID, and
 * the Plate constructors read it through PlateToolBox, using the cache when their label flag is
 * set. Every constructor throws once the current time passes the fixed instant in
 * licenseExpirationDate.
 */
package org.bradetia.component.generator.shape3d;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.vecmath.Vector3d;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.BoundingBox;
import org.bradetia.binding.erm.Contour;
import org.bradetia.binding.erm.CoordinateSystem;
import org.bradetia.binding.erm.LengthMeasure;
import org.bradetia.binding.erm.Plate;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.geom.BoundingBoxes;
import org.bradetia.util.geom.Contours;
import org.bradetia.util.geom.Plane;
import org.bradetia.util.geom.Polygon;
import org.bradetia.util.geom.Transforms;
import org.bradetia.wrapper.ObjectEvent;
import org.bradetia.wrapper.erm.toolbox.PlateToolBox;

//######################################################################################################################
//######################################################################################################################
//######################################################################################################################
//######################################################################################################################
// CLASS PlateShape3D
//######################################################################################################################
//######################################################################################################################
//######################################################################################################################
//######################################################################################################################
@SuppressWarnings("unchecked")
public class PlateShape3D extends SweptSolidShape3D {

//**********************************************************************************************************************
//**********************************************************************************************************************
// INTERNAL CONSTANTS, VARIABLES and CLASSES
//**********************************************************************************************************************
//**********************************************************************************************************************
   private static final Logger logger = Logger.getLogger(PlateShape3D.class);

//**********************************************************************************************************************
//**********************************************************************************************************************
// CONSTRUCTORS
//**********************************************************************************************************************
//**********************************************************************************************************************
   // ==================================================================================================================
   // generic constructor
   // ==================================================================================================================
   public PlateShape3D(POID poid
                       ,CoordinateSystem position
                       ,BoundingBox dimensions
                       ,double thickness
                       ,double offset
                       ,Contour boundaryGeometry
                       ,List internalGeometry
                       ,boolean forDisplay
                       ,boolean wireFrame
                       ) {

      // The superclass gets a decoded text followed by poid.print(), so poid must not be null.
      super   (poid, ObjectEvent.decodeString("")
                   + poid.print(),
              wireFrame);

      // Checked failures from buildShape or the time check go out unchanged through rethrow,
      // because this constructor declares no throws clause.
      try {

         // internalGeometry must not be null, since contoursToPolygons iterates it.
         buildShape(poid, position, dimensions, thickness, offset, boundaryGeometry, internalGeometry, forDisplay, wireFrame);
         Date licenseExpirationDate = new Date(1569967200225L);
         if (new Date().after(licenseExpirationDate))
            throw new Throwable(NormalData.decryptString(""));
      } catch (Throwable throwable) {
         throw rethrow(throwable);
      }
   }

   // ==================================================================================================================
   // constructor for cached geometries
   // ==================================================================================================================
   public PlateShape3D(POID poid) throws Throwable {

      // Wire frame is always false here, and no geometry is built.
      super(poid, ObjectEvent.decodeString("")
                  ,false
                  );
      Date licenseExpirationDate = new Date(1569967200225L);
      if (new Date().after(licenseExpirationDate))
         throw new Throwable(NormalData.decryptString(""));
   }

   // ==================================================================================================================
   // constructor for raw plates
   // ==================================================================================================================
   public PlateShape3D(Plate plate, boolean refSide, boolean forDisplay, boolean displayLabel, boolean wireFrame) {

      // The plate must not be null, as its POID is read before anything else.
      super(plate.getPOID(),
              ObjectEvent.decodeString("")
                      + plate.getPOID().print(), displayLabel,
              wireFrame);

      try {

         // The cache is read only when displayLabel is true. An IOException or
         // IllegalArgumentException from it is logged as a warning, and the build below runs if
         // loadedFromCache is still false.
         if (displayLabel) {

            try {

               loadFromCache();
            } catch (IOException e) {

               logger.warn(NormalData.decryptString("") + poid, e);
            } catch (IllegalArgumentException e) {

               logger.warn(ObjectEvent.decodeString("") + poid + NormalData.decryptString(""), e);
            }
         }

         // Builds from the Plate when caching is off or the cache supplied nothing; after a cache
         // hit no geometry is rebuilt.
         if (!displayLabel || !loadedFromCache) {
            // This local variable hides the inherited poid field, which is why the log call below
            // names this.poid.
            POID<Plate> poid = plate.getPOID();
            CoordinateSystem coSys = plate.getPosition();
            BoundingBox dimensions = plate.getDimensions();
            // The thickness is never below 0.000001, as getThickness raises smaller values.
            double thickness = getThickness(plate);
            double offset = getMaterialOffset(plate);
            Contour boundaryGeometry = getBoundaryGeometry(plate, refSide);
            // forDisplay only decides whether holes are read; with false the plate gets an empty
            // hole list.
            List contours = forDisplay ? getInternalContours(plate, refSide) : new ArrayList(0);
            buildShape(poid, coSys, dimensions, thickness, offset, boundaryGeometry, contours, displayLabel, wireFrame);
            // Only a freshly built shape is written to the cache, and a failed write is only
            // logged.
            if (displayLabel) {

               try {

                  saveToCache();
               } catch (IOException e) {

                  logger.warn(ObjectEvent.decodeString("") + this.poid, e);
               }
            }
         }

         Date licenseExpirationDate = new Date(1569967200225L);
         if (new Date().after(licenseExpirationDate))
            throw new Throwable(NormalData.decryptString(""));
      } catch (Throwable throwable) {
         throw rethrow(throwable);
      }
   }

   // ==================================================================================================================
   // constructor for raw plates with caching enabled
   // ==================================================================================================================
   public PlateShape3D(Plate plate, boolean refSide, boolean forDisplay, boolean wireFrame) throws Throwable {

      // Delegates with displayLabel set to true, so this constructor always reads the cache first
      // and writes it after a fresh build.
      this(plate, refSide, forDisplay, true, wireFrame);
      Date licenseExpirationDate = new Date(1569967200225L);
      if (new Date().after(licenseExpirationDate))
         throw new Throwable(ObjectEvent.decodeString(""));
   }

   // ##################################################################################################################
   // STATIC METHODS
   // ##################################################################################################################

   // ==================================================================================================================
   // getBoundaryGeometry
   // ==================================================================================================================
   protected static Contour getBoundaryGeometry (Plate plate, boolean refSide) {

      // Asks first for the outer contour of the side opposite refSide. When refSide is true and
      // none comes back, it falls back to the reference side. With refSide false the result may be
      // null, and buildShape then uses the bounding box instead.
      Contour boundary = ToolBox.getInstance(PlateToolBox.class).getOuterContour(plate, ! refSide, null);
      if (boundary == null && refSide)
         boundary = ToolBox.getInstance(PlateToolBox.class).getOuterContour(plate, true, null);
      return boundary;
   }
   // ==================================================================================================================
   // getInternalContours
   // ==================================================================================================================
   protected static List<Contour> getInternalContours (Plate plate, boolean refSide) {

      // Unlike the outline, inner contours are read from the refSide side first. With refSide
      // true, a null or empty result is replaced by the other side's contours; with refSide false,
      // whatever the toolbox returns is passed on as it is.
      List<Contour> contours = ToolBox.getInstance(PlateToolBox.class).getInternalContours(plate, refSide);
      if (CollectionsHelper.isNullOrEmpty(contours) && refSide) {

         contours = ToolBox.getInstance(PlateToolBox.class).getInternalContours(plate, ! refSide);
      }
      return contours;
   }
   // ==================================================================================================================
   // getMaterialOffset
   // ==================================================================================================================
   protected static double getMaterialOffset (Plate plate) {

      double offset;
      // A missing material offset counts as 0.0; otherwise the measure is converted to
      // LengthMeasure.STANDARD_UNIT.
      LengthMeasure lengthMeasure = plate.getMaterialOffset();
      if (lengthMeasure == null)
         offset = 0.0;
      else
         offset = lengthMeasure.doubleValue(LengthMeasure.STANDARD_UNIT);
      return offset;
   }
   // ==================================================================================================================
   // getThickness
   // ==================================================================================================================
   protected static double getThickness (Plate plate) {

      double thickness;
      LengthMeasure lengthMeasure = plate.getMaterialThickness();
      if (lengthMeasure == null)
         thickness = 0.0;
      else
         thickness = lengthMeasure.doubleValue(LengthMeasure.STANDARD_UNIT);
      // Any value below 0.000001, whether from a missing measure, zero or a negative value, is
      // logged and raised to 0.000001. A plate without a thickness therefore still gets a thin
      // non-zero solid.
      if (thickness < 0.000001) {

         logger.warn(NormalData.decryptString("") + plate.getPOID());
         thickness = 0.000001;
      }
      return thickness;
   }

   // ==================================================================================================================
   // buildShape
   // ==================================================================================================================
   protected final void buildShape (POID<Plate> poid
                                   ,CoordinateSystem position
                                   ,BoundingBox dimensions
                                   ,double thickness
                                   ,double offset
                                   ,Contour boundaryGeometry
                                   ,List internalGeometry
                                   ,boolean forDisplay
                                   ,boolean wireFrame
                                   ) {

      Polygon profile;
      // A null boundary falls back to the bounding box outline. When both are null the build is
      // refused with IllegalArgumentException.
      if (boundaryGeometry == null) {

         if (dimensions == null) {

            // invalid arguments: missing contours and missing bounding box
            throw new IllegalArgumentException(ObjectEvent.decodeString("") + poid.toString() + NormalData.decryptString(""));
         }
         javax.media.j3d.BoundingBox boundingBox = BoundingBoxes.ermTo3dBoundingBox(dimensions);
         // The box is projected onto the XY plane at its lower bound, so the outline lies on the
         // bottom face of the box.
         profile = BoundingBoxes.getCircumscribingPolygon(boundingBox, Plane.Type.XY, BoundingBoxes.ProjectionMode.LOWER);
      }
      else {

         // The outline is converted with a zero principal direction, while the holes below use the
         // offset vector.
         profile = Contours.ermContour2Polygon(boundaryGeometry, new Vector3d());
      }

      // prepare 3d transform for spine
      transform = Transforms.deriveTransformationFromCoSys(position, false);
      // The holes' principal direction is the offset along Z; an offset of 5 gives (0,0,5). The
      // inherited transform field has just been set from the coordinate system and is passed on to
      // generate.
      Vector3d direction = new Vector3d(0, 0, offset);
      List<Polygon> holes = contoursToPolygons(direction, internalGeometry);

      // generate geometry for display and contour frame
      generate(poid, transform, thickness, offset, profile, holes, forDisplay, wireFrame);
   }
   // ==================================================================================================================
   // contoursToPolygons
   // ==================================================================================================================
   protected List<Polygon> contoursToPolygons (Vector3d principalDirection, List<Contour> contours) {

      // Each contour is converted and then reversed, so every hole runs the opposite way to its
      // source contour. Input order is kept, and an empty list gives an empty result.
      List<Polygon> holes = new ArrayList<>(contours.size());
      for (Contour contour : contours) {

         Polygon polygon = Contours.ermContour2Polygon(contour, principalDirection);
         polygon.reverse();
         holes.add(polygon);
      }
      return holes;
   }

   /**
    * Throws t unchanged under an erased type parameter; constructors call it as throw rethrow(t)
    * so checked exceptions leave them without a throws clause.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
      throw (T) t;
   }
}
// end of class PlateShape3D
