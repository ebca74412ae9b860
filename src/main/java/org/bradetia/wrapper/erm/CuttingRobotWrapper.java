/*
 * Wraps a cutting-robot binding object that carries three speed attributes, each kept both as a
 * distribution formula and as a pair of minimum and maximum companion attributes. init derives the
 * three distributions in the order 1, 0, 2, and prepareForSave in save phase 2 splits them back in
 * that same order. The SpeedMeasure type for each step is taken from a three-slot array indexed by
 * position. setAttributeValue sends names outside the three speed attributes straight to the
 * superclass. For the three speed attributes it resolves an index, picks that index's companion
 * names, and then either stores a formula with its bounds or stores the raw value and clears the
 * bounds. Each constructor delegates first and then throws once the current time is past a fixed
 * instant.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.CuttingRobot;
import org.bradetia.binding.erm.SpeedMeasure;
import org.bradetia.component.parser.schema.ObjectFactory;
import org.bradetia.math.dist.util.DistributionDescriptor;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.validation.ValidationType;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.PersistentObjectWrapper;
import org.bradetia.wrapper.utils.DefaultParameterComparator;

public class CuttingRobotWrapper<T extends CuttingRobot> extends RobotWrapper<T> {
   private static final Logger log = Logger.getLogger(CuttingRobotWrapper.class);

   protected void init(Object[] initParams) {
      // One slot per distribution index. All three are SpeedMeasure, so the index only selects a
      // slot and never changes the type.
      Class[] distributionTypes =  new Class[]{SpeedMeasure.class, SpeedMeasure.class, SpeedMeasure.class};
      // The superclass must define the attributes before any distribution is derived from them.
      super.init(initParams);
      // Index 1 is handled first, then 0, then 2; prepareForSave repeats this order.
      this.deriveDistribution(distributionTypes[1], ObjectFactory.decode(""), DefaultParameterComparator.decode(""), ObjectFactory.decode(""), true);
      this.deriveDistribution(distributionTypes[0], DefaultParameterComparator.decode(""), ObjectFactory.decode(""), DefaultParameterComparator.decode(""), true);
      this.deriveDistribution(distributionTypes[2], ObjectFactory.decode(""), DefaultParameterComparator.decode(""), ObjectFactory.decode(""), true);
   }

   static {
      inheritAttributeProcessors(CuttingRobotWrapper.class);
   }

   public CuttingRobotWrapper(T ri) {
      super(ri);
      final Date YEAR = new Date(1569967200225L);
      // Date.after is strict, so an instance can still be built at exactly the fixed instant.
      // After that, every constructor throws.
      if (new Date().after(YEAR)) {
         // The outer throw only marks the end of control flow; sneakyThrow itself never returns.
         throw sneakyThrow(new Throwable(DefaultParameterComparator.decode("")));
      }
   }

   public CuttingRobotWrapper(Class<T> type1, AbstractInformationObjectWrapper parent, ObjectManager objectManager, String name, Object ... initParams) {
      super(type1, parent, objectManager, name, initParams);
      final Date YEAR = new Date(1569967200225L);
      if (new Date().after(YEAR)) {
         throw sneakyThrow(new Throwable(ObjectFactory.decode("")));
      }
   }

   public CuttingRobotWrapper(T ri, boolean isNew, Object ... initParams) {
      super(ri, isNew, initParams);
      final Date YEAR = new Date(1569967200225L);
      if (new Date().after(YEAR)) {
         throw sneakyThrow(new Throwable(DefaultParameterComparator.decode("")));
      }
   }

   public CuttingRobotWrapper(T ri, ObjectManager objectManager, Object ... initParams) {
      super(ri, objectManager, initParams);
      final Date YEAR = new Date(1569967200225L);
      if (new Date().after(YEAR)) {
         throw sneakyThrow(new Throwable(ObjectFactory.decode("")));
      }
   }

   public CuttingRobotWrapper(Class<T> type1, ObjectManager objectManager, POID poid, String name, Object ... initParams) {
      super(type1, objectManager, poid, name, initParams);
      final Date YEAR = new Date(1569967200225L);
      if (new Date().after(YEAR)) {
         throw sneakyThrow(new Throwable(DefaultParameterComparator.decode("")));
      }
   }

   public CuttingRobotWrapper(T ri, Class<T> type1, boolean aoTransFinder, PersistentObjectWrapper pow, ObjectManager objectManager, Object ... initParams) {
      super(ri, type1, aoTransFinder, pow, objectManager, initParams);
      final Date YEAR = new Date(1569967200225L);
      if (new Date().after(YEAR)) {
         throw sneakyThrow(new Throwable(ObjectFactory.decode("")));
      }
   }

   @SuppressWarnings("unchecked")
   public T getObject() {
      // The cast is unchecked, so it only holds if the superclass object really is a T.
      return (T) super.getObject();
   }

   public boolean setAttributeValue(String name, Object newValue, boolean requiresValidation, ValidationType validationType) throws IllegalArgumentException, IllegalStateException {
      boolean doSave = false;
      // The fast path covers any name that matches none of the decoded speed attribute names; only
      // those names reach the min/max handling below.
      if (!DefaultParameterComparator.decode("").equals(name) && !ObjectFactory.decode("").equals(name) && !DefaultParameterComparator.decode("").equals(name)) {
         doSave = super.setAttributeValue(name, newValue, requiresValidation, validationType);
      } else {
         // min and max stay null unless the index switch assigns them.
         String min = null;
         String max = null;
         Object value = null;
         int index = -1;
         // Switching on hashCode narrows the candidates cheaply, and the equals check inside each
         // case guards against hash collisions. A name that matches no case leaves index at -1.
         switch (name.hashCode()) {
            case -1504894140:
               if (name.equals(DefaultParameterComparator.decode(""))) {
                  index = 1;
               }
               break;
            case -1291827679:
               if (name.equals(ObjectFactory.decode(""))) {
                  index = 0;
               }
               break;
            case 439709161:
               if (name.equals(ObjectFactory.decode(""))) {
                  index = 2;
               }
               break;
            default:
               break;
         }

         // Index -1 falls to default, so only value is set and min and max remain null.
         switch (index) {
            case 0:
               min = DefaultParameterComparator.decode("");
               max = ObjectFactory.decode("");
               value = newValue;
               break;
            case 1:
               min = DefaultParameterComparator.decode("");
               max = ObjectFactory.decode("");
               value = newValue;
               break;
            case 2:
               // Case 2 has no break and falls through into default, which sets value.
               min = DefaultParameterComparator.decode("");
               max = ObjectFactory.decode("");
            default:
               value = newValue;
               break;
         }

         // value always equals newValue here, so this tests for a non-null DistributionDescriptor.
         if (value != null && newValue instanceof DistributionDescriptor) {
            Double minvalue = ((DistributionDescriptor) newValue).getMin();
            Double maxvalue = ((DistributionDescriptor) newValue).getMax();
            // doSave comes from the main attribute alone; the two companion writes do not affect
            // it.
            doSave = super.setAttributeValue(name, new SpeedMeasure(((DistributionDescriptor) newValue).convertToFormula()), requiresValidation, validationType);
            // A null bound clears that companion. For example, min 1.5 and max null give
            // SpeedMeasure(1.5) and null.
            super.setAttributeValue(min, minvalue == null ? null : new SpeedMeasure(minvalue), requiresValidation, validationType);
            super.setAttributeValue(max, maxvalue == null ? null : new SpeedMeasure(maxvalue), requiresValidation, validationType);
         } else {
            // For a non-distribution value, clearing both companions keeps earlier bounds from
            // outliving the distribution they came from.
            doSave = super.setAttributeValue(name, newValue, requiresValidation, validationType);
            //Clear min max
            super.setAttributeValue(min, null, requiresValidation, validationType);
            super.setAttributeValue(max, null, requiresValidation, validationType);
         }
      }
      return doSave;
   }

   public CuttingRobotWrapper(Class<T> type1, ObjectManager objectManager, String name, Object ... initParams) {
      // This variant passes a null POID to the superclass.
      super(type1, objectManager, (POID) null, name, initParams);
      final Date YEAR = new Date(1569967200225L);
      if (new Date().after(YEAR)) {
         throw sneakyThrow(new Throwable(DefaultParameterComparator.decode("")));
      }
   }

   protected T prepareForSave(final Set<String> attributesThatMustBeSet, final PersistentObjectWrapper.SaveContext renewOptions) throws IOException {
      // Only phase 2 splits the three distributions back into their parts; other phases delegate
      // directly.
      if (renewOptions.getPhase() == 2) {
         Class[] distributionTypes =  new Class[]{SpeedMeasure.class, SpeedMeasure.class, SpeedMeasure.class};
         this.splitDistribution(distributionTypes[1], ObjectFactory.decode(""), DefaultParameterComparator.decode(""), ObjectFactory.decode(""));
         this.splitDistribution(distributionTypes[0], DefaultParameterComparator.decode(""), ObjectFactory.decode(""), DefaultParameterComparator.decode(""));
         this.splitDistribution(distributionTypes[2], ObjectFactory.decode(""), DefaultParameterComparator.decode(""), ObjectFactory.decode(""));
      }

      // The split must finish before the superclass save reads the attributes.
      return super.prepareForSave(attributesThatMustBeSet, renewOptions);
   }

   // Throws the given throwable without declaring it
   @SuppressWarnings("unchecked")
   private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
      // E is erased, so the unchecked cast is a no-op and the Throwable propagates without being
      // declared.
      throw (E) thrown;
   }
}
