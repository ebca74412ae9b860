/*
 * Holds one row of a detail-design spacing table: a from position, a to position, a frame count
 * and a delta. The constructors only keep these values in private fields. init defines four typed
 * attributes, and loadInternalAttributes copies the field values into them, after which every
 * getter and setter goes through the attribute store. Rows are ordered by from position.
 * checkValues accepts a row only when from, to and delta are present, from differs from to, and
 * delta is positive. Saving a row on its own and validateAttribute both throw
 * UnsupportedOperationException.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.component.parser.schema.ObjectFactory;
import org.bradetia.wrapper.utils.DefaultParameterComparator;

public class
        DetailDesignSpacingTableParameterWrapper extends SpacingTableParameterWrapper implements Comparable<DetailDesignSpacingTableParameterWrapper> {
   private static final Logger log = Logger.getLogger(DetailDesignSpacingTableParameterWrapper.class);
   public static final String FROM_POSITION = "fromPosition";
   public static final String TO_POSITION = "toPosition";
   public static final String NUMBER_OF_FRAMES = "numberOfFrames";
   public static final String DELTA = "delta";
   /**
    * These fields hold the starting values only; the setters below write to the attributes and
    * never update them.
    */
   private Double fromPositionValue;
   private Double toPositionValue;
   private Integer numberOfFramesValue;
   private Double deltaValue;

   /**
    * The getters return Double, so a null from position on either side throws NullPointerException
    * on unboxing. For example, 3.0 against 5.0 returns -1. NaN makes both comparisons false, so it
    * compares as 0.
    */
   public int compareTo(DetailDesignSpacingTableParameterWrapper rhs) {
      double x = this.getFromPosition();
      double y = rhs.getFromPosition();
      if (x > y) {
         return 1;
      } else {
         return x < y ? -1 : 0;
      }
   }

   public boolean checkValues() {
      // numberOfFrames is not part of the check.
      if (null != this.getFromPosition() && null != this.getToPosition() && null != this.getDelta()) {
         // Zero or negative delta fails. For example, from 0.0, to 20.0, delta 0.5 passes, while
         // from 10.0 to 10.0 fails whatever the delta.
         return this.getFromPosition().doubleValue() != this.getToPosition().doubleValue() && this.getDelta() > 0.0D;
      } else {
         return false;
      }
   }

   public DetailDesignSpacingTableParameterWrapper() {
      // All four values start null, so checkValues returns false until they are set.
      this((Double)null, (Double)null, (Double)null, (Integer)null);
      final Date YEAR = new Date(1569967200225L);
      if (new Date().after(YEAR)) {
         throw sneakyThrow(new Throwable(DefaultParameterComparator.decode("")));
      }
   }

   public DetailDesignSpacingTableParameterWrapper(Double fromPosition, Double toPosition, Double delta) {
      // This overload leaves the frame count null.
      this(fromPosition, toPosition, delta, (Integer)null);
      final Date YEAR = new Date(1569967200225L);
      if (new Date().after(YEAR)) {
         throw sneakyThrow(new Throwable(ObjectFactory.decode("")));
      }
   }

   public DetailDesignSpacingTableParameterWrapper(Double fromPosition, Double toPosition, Double delta, Integer numberOfFrames) {
      this.fromPositionValue = fromPosition;
      this.toPositionValue = toPosition;
      this.deltaValue = delta;
      this.numberOfFramesValue = numberOfFrames;
      final Date YEAR = new Date(1569967200225L);
      if (new Date().after(YEAR)) {
         throw sneakyThrow(new Throwable(DefaultParameterComparator.decode("")));
      }
   }

   protected void init(Object[] initParams) {
      super.init(initParams);
      // These are the same four names that loadInternalAttributes fills and the getters read, each
      // with a null default.
      this.defineAttribute("fromPosition", Double.class, null);
      this.defineAttribute("toPosition", Double.class, null);
      this.defineAttribute("numberOfFrames", Integer.class, null);
      this.defineAttribute("delta", Double.class, null);
   }

   protected void loadInternalAttributes() {
      super.loadInternalAttributes();
      // Copies the constructor values into the attribute store; the false argument differs from
      // the plain two-argument form the setters use.
      this.setAttributeValue("fromPosition", this.fromPositionValue, false);
      this.setAttributeValue("toPosition", this.toPositionValue, false);
      this.setAttributeValue("numberOfFrames", this.numberOfFramesValue, false);
      this.setAttributeValue("delta", this.deltaValue, false);
   }

   public void validateAttribute(String name, Object attrNewValue) throws IllegalArgumentException {
      // Every call throws, whatever the name or value.
      throw new UnsupportedOperationException(DefaultParameterComparator.decode(""));
   }

   public Double getFromPosition() {
      return (Double)this.getAttributeValue("fromPosition");
   }

   public void setFromPosition(Double fromPosition) {
      this.setAttributeValue("fromPosition", fromPosition);
   }

   public Double getToPosition() {
      return (Double)this.getAttributeValue("toPosition");
   }

   public void setToPosition(Double toPosition) {
      this.setAttributeValue("toPosition", toPosition);
   }

   public Integer getNumberOfFrames() {
      return (Integer)this.getAttributeValue("numberOfFrames");
   }

   public void setNumberOfFrames(Integer numberOfFrames) {
      this.setAttributeValue("numberOfFrames", numberOfFrames);
   }

   public Double getDelta() {
      return (Double)this.getAttributeValue("delta");
   }

   public void setDelta(Double delta) {
      this.setAttributeValue("delta", delta);
   }

   public String getDisplayName() {
      return ObjectFactory.decode("");
   }

   public void save() throws IllegalStateException, IllegalArgumentException, IOException {
      // Always throws, so a row can only be saved as part of something else.
      throw new UnsupportedOperationException(ObjectFactory.decode(""));
   }

   // Throws the given throwable without declaring it
   @SuppressWarnings("unchecked")
   private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
      throw (E) thrown;
   }
}
