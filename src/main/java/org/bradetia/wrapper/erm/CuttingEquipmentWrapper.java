/*
 * Wraps a cutting-equipment binding object and keeps one speed attribute in two forms: a
 * distribution formula, plus separate minimum and maximum companion attributes. init builds the
 * distribution from the stored parts through deriveDistribution. During save phase 2,
 * prepareForSave splits it back through splitDistribution before the superclass save runs.
 * setAttributeValue keeps the three attributes in step: a DistributionDescriptor becomes a
 * SpeedMeasure formula with its bounds copied to the companions, and any other value is stored as
 * given while the companions are cleared. Every constructor first delegates to the superclass and
 * then refuses to finish once the current time is past a fixed instant.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.CuttingEquipment;
import org.bradetia.binding.erm.SpeedMeasure;
import org.bradetia.component.parser.schema.ObjectFactory;
import org.bradetia.component.planning.EntityBase;
import org.bradetia.math.dist.util.DistributionDescriptor;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.validation.ValidationType;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.PersistentObjectWrapper;

/**
 * Abstract, so only subclasses that fix T are created.
 */
public abstract class CuttingEquipmentWrapper<T extends CuttingEquipment> extends ProductionEquipmentWrapper<T> {
   private static final Logger log = Logger.getLogger(CuttingEquipmentWrapper.class);

   static {
      // Runs once when the class loads, before any instance is built.
      inheritAttributeProcessors(CuttingEquipmentWrapper.class);
   }

   public CuttingEquipmentWrapper(Class<T> type1, ObjectManager objectManager, POID poid, String name, Object ... initParams) {
      super(type1, objectManager, poid, name, initParams);
      // The same time check follows every constructor. Date.after is strict, so construction still
      // succeeds at exactly the fixed instant.
      final Date YEAR = new Date(1569967200225L);
      if (new Date().after(YEAR)) {
         // sneakyThrow never returns; the outer throw only lets Java treat this statement as
         // ending the constructor.
         throw sneakyThrow(new Throwable(EntityBase.decode("")));
      }
   }

   public CuttingEquipmentWrapper(Class<T> type1, ObjectManager objectManager, String name, Object ... initParams) {
      // This variant always starts with a null POID.
      super(type1, objectManager, (POID) null, name, initParams);
      final Date YEAR = new Date(1569967200225L);
      if (new Date().after(YEAR)) {
         throw sneakyThrow(new Throwable(ObjectFactory.decode("")));
      }
   }

   public CuttingEquipmentWrapper(Class<T> type1, AbstractInformationObjectWrapper parent, ObjectManager objectManager, String name, Object ... initParams) {
      super(type1, parent, objectManager, name, initParams);
      final Date YEAR = new Date(1569967200225L);
      if (new Date().after(YEAR)) {
         throw sneakyThrow(new Throwable(EntityBase.decode("")));
      }
   }

   public CuttingEquipmentWrapper(T ri, Class<T> type1, boolean aoTransFinder, PersistentObjectWrapper pow, ObjectManager objectManager, Object ... initParams) {
      super(ri, type1, aoTransFinder, pow, objectManager, initParams);
      final Date YEAR = new Date(1569967200225L);
      if (new Date().after(YEAR)) {
         throw sneakyThrow(new Throwable(ObjectFactory.decode("")));
      }
   }

   public CuttingEquipmentWrapper(T ri, boolean isNew, Object ... initParams) {
      super(ri, isNew, initParams);
      final Date YEAR = new Date(1569967200225L);
      if (new Date().after(YEAR)) {
         throw sneakyThrow(new Throwable(EntityBase.decode("")));
      }
   }

   /**
    * The cast is unchecked and relies on the superclass holding an instance of T.
    */
   @SuppressWarnings("unchecked")
   public T getObject() {
      return (T) super.getObject();
   }

   public CuttingEquipmentWrapper(T ri) {
      super(ri);
      final Date YEAR = new Date(1569967200225L);
      if (new Date().after(YEAR)) {
         throw sneakyThrow(new Throwable(ObjectFactory.decode("")));
      }
   }

   public CuttingEquipmentWrapper(T ri, ObjectManager objectManager, Object ... initParams) {
      super(ri, objectManager, initParams);
      final Date YEAR = new Date(1569967200225L);
      if (new Date().after(YEAR)) {
         throw sneakyThrow(new Throwable(EntityBase.decode("")));
      }
   }

   protected T prepareForSave(final Set<String> attributesThatMustBeSet, final PersistentObjectWrapper.SaveContext renewOptions) throws IOException {
      // Only phase 2 folds the distribution back into its stored parts; every other phase goes
      // straight to the superclass.
      if (renewOptions.getPhase() == 2) {
         splitDistribution(SpeedMeasure.class, ObjectFactory.decode(""), EntityBase.decode(""), ObjectFactory.decode(""));
      }
      return super.prepareForSave(attributesThatMustBeSet, renewOptions);
   }

   public boolean setAttributeValue(String name, Object newValue, boolean requiresValidation, ValidationType validationType) throws IllegalArgumentException, IllegalStateException {
      boolean doSave = false;
      if (EntityBase.decode("").equals(name)) {
         // Only a DistributionDescriptor is split. A plain SpeedMeasure or null takes the else
         // branch.
         if (newValue != null && newValue instanceof DistributionDescriptor) {
            // doSave reflects only the main attribute; the results of the two companion writes
            // below are discarded.
            doSave = super.setAttributeValue(name, new SpeedMeasure(((DistributionDescriptor) newValue).convertToFormula()), requiresValidation, validationType);

            // A missing bound clears its companion. For a descriptor with min 2.0 and max null,
            // the min companion becomes SpeedMeasure(2.0) and the max companion becomes null.
            Double min = ((DistributionDescriptor) newValue).getMin();
            Double max = ((DistributionDescriptor) newValue).getMax();
            super.setAttributeValue(ObjectFactory.decode(""), min == null ? null : new SpeedMeasure(min), requiresValidation, validationType);
            super.setAttributeValue(EntityBase.decode(""), max == null ? null : new SpeedMeasure(max), requiresValidation, validationType);
         } else {
            // Clearing the companions keeps stale bounds from an earlier distribution from
            // surviving next to a non-distribution value.
            doSave = super.setAttributeValue(name, newValue, requiresValidation, validationType);
            //Clear min max
            super.setAttributeValue(ObjectFactory.decode(""), null, requiresValidation, validationType);
            super.setAttributeValue(EntityBase.decode(""), null, requiresValidation, validationType);
         }
      } else {
         // Every other attribute passes through untouched.
         doSave = super.setAttributeValue(name, newValue, requiresValidation, validationType);
      }
      return doSave;
   }

   protected void init(Object[] initParams) {
      Class defaultValueDistributionType = SpeedMeasure.class;
      // super.init must run first, so the attributes exist before deriveDistribution reads them.
      // SpeedMeasure serves as the default type for the derived value.
      super.init(initParams);
      this.deriveDistribution(defaultValueDistributionType, ObjectFactory.decode(""), EntityBase.decode(""), ObjectFactory.decode(""), false);
   }

   // Throws the given throwable without declaring it
   @SuppressWarnings("unchecked")
   private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
      // E is erased at run time, so the cast does nothing and the original Throwable, checked or
      // not, reaches the caller without a throws clause.
      throw (E) thrown;
   }
}
