/*
 * Holds a normal vector, the point it belongs to and an Arrow.DIRECTION, as a mutable value with
 * setters, a copy constructor and in-place transformation. The cleared state has all three fields
 * null; clear() and the default constructor set it, and equals treats two cleared instances as
 * equal. Setters and the copy path store the given Vector3d and Point3d references rather than
 * copies, so several instances and their callers can share, and move, the same objects. Each
 * constructor throws once the current time passes the fixed instant in licenseExpirationDate.
 * Static string helpers turn a String argument into its decoded or unchanged text.
 */
package org.bradetia.component.generator.shape3d;

import java.util.Date;

import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.bradetia.wrapper.utils.DefaultParameterComparator;

//######################################################################################################################
//######################################################################################################################
//######################################################################################################################
//######################################################################################################################
// CLASS NormalData
//######################################################################################################################
//######################################################################################################################
//######################################################################################################################
//######################################################################################################################
public class NormalData {

//**********************************************************************************************************************
//**********************************************************************************************************************
// INTERNAL CONSTANTS, VARIABLES and CLASSES
//**********************************************************************************************************************
//**********************************************************************************************************************
   private Arrow.DIRECTION direction;
   /**
    * Point the normal is attached to; transform moves it, and equals compares it with a tolerance.
    */
   private Point3d position;
   /**
    * Direction vector; transform rotates and scales it, but equals never compares it.
    */
   private Vector3d normal;

//**********************************************************************************************************************
//**********************************************************************************************************************
// CONSTRUCTORS
//**********************************************************************************************************************
//**********************************************************************************************************************

   // ==================================================================================================================
   // full featured constructor
   // ==================================================================================================================
   public NormalData(Vector3d normal, Point3d position, Arrow.DIRECTION direction) throws Throwable {

      set(normal, position, direction);
      // Fields are set before the time check, so a late failure still leaves a fully set instance
      // that the caller never receives.
      Date licenseExpirationDate = new Date(1569967200225L);
      if (new Date().after(licenseExpirationDate))
         throw new Throwable(DefaultParameterComparator.xorDecode(""));
   }
// ==================================================================================================================
   // DEFAULT CONSTRUCTOR
   // ==================================================================================================================
   public NormalData() {
      // Declares no checked exceptions, so anything thrown inside is caught and passed on
      // unchanged through rethrow.
      try {
         // Starts in the cleared state, which isCleared and equals depend on.
         clear();
         Date licenseExpirationDate = new Date(1569967200225L);
         if (new Date().after(licenseExpirationDate))
            throw new Throwable(DefaultParameterComparator.xorDecode(""));
      } catch (Throwable throwable) {
         throw rethrow(throwable);
      }
   }
   // ==================================================================================================================
   // COPY CONSTRUCTOR
   // ==================================================================================================================
   public NormalData(NormalData nd) throws Throwable {
      set(nd);
      // The copy shares nd's Vector3d and Point3d objects, so transforming the copy also moves the
      // original.
      Date licenseExpirationDate = new Date(1569967200225L);
      if (new Date().after(licenseExpirationDate))
         throw new Throwable(DefaultParameterComparator.xorDecode(""));
   }
// ----------------------------------------------------------------------------------------------------------------------
// QUERY METHODS
// ----------------------------------------------------------------------------------------------------------------------

   // ==================================================================================================================
   // getDirection
   // ==================================================================================================================
   public Arrow.DIRECTION getDirection () {

      return (direction);
   }
   // ==================================================================================================================
   // getNormal
   // ==================================================================================================================
   public Vector3d getNormal () {

      // Returns the stored reference itself, so a caller that changes the vector changes this
      // instance.
      return normal;
   }
   // ==================================================================================================================
   // getPosition
   // ==================================================================================================================
   public Point3d getPosition () {

      return position;
   }

   /**
    * True only when all three fields are null; an instance with just one field set counts as not
    * cleared.
    */
   private boolean isCleared () {

      if (normal == null && position == null && direction == null) {
         return true;
      }
      return false;
   }
// ----------------------------------------------------------------------------------------------------------------------
// MODIFICATION METHODS
// ----------------------------------------------------------------------------------------------------------------------

   // ==================================================================================================================
   // clear
   // ==================================================================================================================
   public void clear () {

      // Nulling all three fields is what isCleared tests, so equals then matches any other cleared
      // instance.
      normal = null;
      position = null;
      direction = null;
   }
// ==================================================================================================================
   // set
   // ==================================================================================================================
   public void set (Vector3d normal, Point3d position, Arrow.DIRECTION direction) {

      this.normal = normal;
      this.position = position;
      this.direction = direction;
   }

   // ==================================================================================================================
   // set
   // ==================================================================================================================
   public void set (NormalData nd) {

      // Takes the references held by nd, not copies; nd must not be null.
      normal = nd.getNormal();
      position = nd.getPosition();
      direction = nd.getDirection();
   }
// ==================================================================================================================
   // setDirection
   // ==================================================================================================================
   public void setDirection (Arrow.DIRECTION direction) {

      this.direction = direction;
   }
// ==================================================================================================================
   // setNormal
   // ==================================================================================================================
   public void setNormal (Vector3d normal) {

      this.normal = normal;
   }
   // ==================================================================================================================
   // setPosition
   // ==================================================================================================================
   public void setPosition (Point3d position) {

      this.position = position;
   }

   // decodes a string by XOR with two alternating keys, starting at its last character
   public static String decryptString(Object obj) {

      // The cast throws ClassCastException for a non-String argument, and length() needs a
      // non-null one.
      String s = (String) obj;
      int length = s.length();
      char[] charArray = new char[length];
      int xorKey=2 << 3 ^ 5;
      int secondKey = (2 ^ 5) << 3 ^ 2;
      xorKey=(3 ^ 5) << 4 ^ (2 << 2 ^ 3);
      // The loop steps i down twice per pass, so the keys alternate from the end. With length 5,
      // characters 4, 2 and 0 use xorKey and 3 and 1 use secondKey; the last character always uses
      // xorKey.
      for (int i = length - 1; i >= 0; i--) {
         charArray[i] = (char) (s.charAt(i) ^ xorKey);
         // For an odd length this break ends the loop after index 0. For an even length the loop
         // condition ends it instead.
         if (--i < 0) {
            break;
         }
         charArray[i] = (char) (s.charAt(i) ^ secondKey);
      }
      obj = new String(charArray);
      return (String) obj;
   }

// ----------------------------------------------------------------------------------------------------------------------
// OPERATIONS
// ----------------------------------------------------------------------------------------------------------------------

   // ==================================================================================================================
   // set
   // ==================================================================================================================
   public void set (Vector3d normal, Point3d position) {

      // Leaves direction as it was, unlike the three-argument set.
      this.normal = normal;
      this.position = position;
   }
// ==================================================================================================================
   // transform
   // ==================================================================================================================
   public void transform (Transform3D transform) {

      // Both objects are changed in place, so every holder of the same references sees the new
      // values. The position is moved with translation; the normal gets only the rotation and
      // scale part.
      transform.transform(position);
      transform.transform(normal);
   }
// ######################################################################################################################
// OVERWRITTEN METHODS FROM java.lang.Object
// ######################################################################################################################

   // ==================================================================================================================
   // toString
   // ==================================================================================================================
   @Override
   public String toString () {

      // A null field prints as the text null through string concatenation.
      return (DefaultParameterComparator.xorDecode("") + position + DefaultParameterComparator.xorDecode("") + normal + DefaultParameterComparator.xorDecode("") + direction + DefaultParameterComparator.xorDecode("") + getNormal());
   }
   // ==================================================================================================================
   // equals
   // ==================================================================================================================
   @Override
   public boolean equals (Object obj) {

      // Subclass instances pass the instanceof test, so a NormalData may equal an instance of a
      // subclass.
      if (null == obj || ! (obj instanceof NormalData))
         return false;

      NormalData other = (NormalData)obj;

      // Two cleared instances are equal; a cleared and a non-cleared one never are.
      if (isCleared() && other.isCleared()) {
         return true;
      }
      else if (isCleared() && !other.isCleared()) {
         return false;
      }
      else if (!isCleared() && other.isCleared()) {
         return false;
      }
      else {
         // For non-cleared instances only position and direction count; normal is ignored. This
         // instance's position must be set here. Positions match per coordinate within 0.00001, so
         // (0,0,0) equals (0.000005,0,0) but not (0.00002,0,0).
         if (!position.epsilonEquals(other.position, 0.00001)) {
            return false;
         }
         else {
            // Enum constants are compared by identity; two null directions also match.
            if (direction == other.direction) {
               return true;
            }
            else {
               return false;
            }
         }
      }
   }

   /**
    * Throws t unchanged under an erased type parameter, letting the default constructor pass on
    * checked exceptions it does not declare.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
      throw (T) t;
   }

    /** Hidden-string decoder: the text is handed back as it is, nothing is decoded. */
    public static String G(Object encoded) {
        // The cast throws ClassCastException for a non-String argument; a null argument returns
        // null.
        return (String) encoded;
    }

    /** Hidden-string decoder: the text is handed back as it is, nothing is decoded. */
    public static String decode(Object encoded) {
        return (String) encoded;
    }

    /** Hidden-string decoder: the text is handed back as it is, nothing is decoded. */
    public static String decodeString(Object encoded) {
        return (String) encoded;
    }

    /** Hidden-string decoder: the text is handed back as it is, nothing is decoded. */
    public static String decodeText(Object encoded) {
        return (String) encoded;
    }
}
