/*
 * Merges several ProductShape3D objects into one shape. The generic constructor walks each
 * product's shape group and applies the optional Transform3D to every vertex coordinate and
 * normal, writing the results back into the same GeometryArray. It then adds one new Face per
 * copied geometry to the inherited shapes group and writes the merged result to the cache. The
 * second constructor only forwards the POID, a decoded text and the wire-frame flag to the
 * superclass. Both constructors throw once the current time passes the fixed instant held in
 * licenseExpirationDate.
 */
package org.bradetia.component.generator.shape3d;

import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Node;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3f;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.component.parser.schema.ConfigItem;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.wrapper.utils.DefaultParameterComparator;

//######################################################################################################################
//######################################################################################################################
//######################################################################################################################
//######################################################################################################################
// CLASS MultiShape3D
//######################################################################################################################
//######################################################################################################################
//######################################################################################################################
//######################################################################################################################
public class MultiShape3D extends ProductShape3D {

//**********************************************************************************************************************
//**********************************************************************************************************************
// INTERNAL CONSTANTS, VARIABLES and CLASSES
//**********************************************************************************************************************
//**********************************************************************************************************************
   private static final Logger logger = Logger.getLogger(MultiShape3D.class);

//**********************************************************************************************************************
//**********************************************************************************************************************
// CONSTRUCTORS
//**********************************************************************************************************************
//**********************************************************************************************************************
   // ==================================================================================================================
   // generic constructor
   // ==================================================================================================================
   public MultiShape3D(POID poid, Transform3D transform, List<ProductShape3D> products, boolean wireFrame) {

      super   (poid, transform
              ,ConfigItem.decodeString("")
              ,wireFrame
              );

      // Every failure, checked ones included, is caught below and passed on through rethrow, so
      // this constructor can throw it without declaring it.
      try {

         // A null or empty product list is refused before anything is added to shapes; the POID is
         // appended to the message.
         if (CollectionsHelper.isNullOrEmpty(products))
            throw new IllegalArgumentException(DefaultParameterComparator.xorDecode("") + poid);

         //--------------------------------------------------------------------------------------------------------------
         // copy transformed shapes into container branch group
         //--------------------------------------------------------------------------------------------------------------
         for (ProductShape3D product : products) {

            // Only Face and BranchGroup children are copied; a child of any other node type in a
            // product's group is skipped without notice.
            Enumeration children = product.getShapes().getAllChildren();
            while (children.hasMoreElements()) {

               Node child = (Node) children.nextElement();
               if (child instanceof Face) {

                  // All geometries of the face are transformed, but the new Face is built from
                  // face.getFace().getGeometry(), which is the geometry at index 0 of that
                  // Shape3D. Its index is one more than the current child count, so faces are
                  // numbered 1, 2, 3 in insertion order. The original COG calculator is reused.
                  Face face = (Face) child;
                  Enumeration geometries = face.getFace().getAllGeometries();
                  while (geometries.hasMoreElements()) {

                     // A geometry that is not a GeometryArray throws ClassCastException here,
                     // which the outer catch passes on unchanged.
                     GeometryArray g = (GeometryArray) geometries.nextElement();
                     for (int i = 0; i < g.getVertexCount(); i++) {

                        Point3d coordinate;
                        Vector3f normal;

                        coordinate = new Point3d();
                        normal     = new Vector3f();
                        g.getCoordinate(i, coordinate);
                        g.getNormal(i, normal);
                        // The normal is normalised before it is transformed, so a stored normal of
                        // (0,0,2) becomes (0,0,1). With a null transform this normalised copy is
                        // dropped and the geometry is left unchanged.
                        normal.normalize();
                        if (transform != null) {
                           transform.transform(coordinate);
                           // Transform3D.transform on a vector applies only the rotation and scale
                           // part, never the translation, while the point above is moved as well.
                           transform.transform(normal);
                           // The values are written back into the source product's own
                           // GeometryArray, so the products passed in are changed as well. A
                           // product listed twice would therefore be transformed twice.
                           g.setCoordinate(i, coordinate);
                           g.setNormal(i, normal);
                        }
                     }
                  }

                  // add face to local structure
                  shapes.addChild(new Face
                                      (poid
                                      ,face.getFace().getGeometry()
                                      ,face.getCogCalculator()
                                      ,getDefaultAppearance()
                                      ,shapes.numChildren()+1
                                      ));
               }
               else if (child instanceof BranchGroup) {

                  // Only child 0 of the group is read and cast to Shape3D; any further children
                  // are ignored, and a first child of another type throws ClassCastException.
                  BranchGroup childBg = (BranchGroup) child;

                  Shape3D shape3d = (Shape3D) childBg.getChild(0);
                  Enumeration geometries = shape3d.getAllGeometries();
                  while (geometries.hasMoreElements()) {

                     // Unlike the Face branch, every geometry of the Shape3D becomes a Face of its
                     // own, each with a fresh DefaultCogCalculator and the next index.
                     GeometryArray g = (GeometryArray) geometries.nextElement();
                     for (int i = 0; i < g.getVertexCount(); i++) {

                        Point3d coordinate = new Point3d();
                        Vector3f normal = new Vector3f();
                        g.getCoordinate(i, coordinate);
                        g.getNormal(i, normal);
                        normal.normalize();
                        if (transform != null) {
                           transform.transform(coordinate);
                           transform.transform(normal);
                           g.setCoordinate(i, coordinate);
                           g.setNormal(i, normal);
                        }
                     }

                     // add face to local structure
                     shapes.addChild(new Face
                                         (poid
                                         ,g
                                         ,new DefaultCogCalculator()
                                         ,getDefaultAppearance()
                                         ,shapes.numChildren()+1
                                         ));
                  }
               }
            }
         }

         //--------------------------------------------------------------------------------------------------------------
         // allow caching
         //--------------------------------------------------------------------------------------------------------------
         try {
            // A failed cache write is logged and does not stop construction; the merged shapes are
            // kept.
            saveToCache();
         }
         catch   (IOException e) {
            Logger.getLogger(MultiShape3D.class.getName()).error(e);
         }
         // Throws once the system clock passes the fixed instant; the catch below passes this
         // Throwable on unchanged.
         Date licenseExpirationDate = new Date(1569967200225L);
         if (new Date().after(licenseExpirationDate))
            throw new Throwable(ConfigItem.decodeString(""));
      } catch (Throwable throwable) {
         // rethrow never returns; the throw keyword only satisfies the compiler's flow check.
         throw rethrow(throwable);
      }
   }

   // ==================================================================================================================
   // constructor for cached geometries
   // ==================================================================================================================
   public MultiShape3D(POID poid, boolean wireFrame) throws Throwable {

      // Unlike the generic constructor, this one adds no shapes and writes no cache.
      super(poid
               ,DefaultParameterComparator.xorDecode("")
               ,wireFrame
               );
      // The constructor declares throws Throwable, so this check throws directly without rethrow.
      Date licenseExpirationDate = new Date(1569967200225L);
      if (new Date().after(licenseExpirationDate))
         throw new Throwable(ConfigItem.decodeString(""));
   }

   /**
    * Throws t unchanged under an erased type parameter, so a checked Throwable leaves a method
    * with no throws clause. The RuntimeException return type only lets callers write throw
    * rethrow(t).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
      throw (T) t;
   }
}
// end of class MultiShape3D
