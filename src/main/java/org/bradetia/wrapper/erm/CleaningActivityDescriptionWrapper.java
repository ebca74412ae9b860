/*
 * Wraps a CleaningActivityDescription on top of ActivityDescriptionWrapper and adds one
 * sub-wrapped attribute, whose values are wrapped as RawMaterialAmountWrapper. It also defines a
 * derived wrapper-attribute name, WASTEDISPOSAL_WRAPPER. Almost every overridden method only
 * delegates to the superclass; getRootObjType returns null. Each constructor calls its superclass
 * counterpart and then throws once the current time is past a fixed instant, passing the Throwable
 * through the local rethrow helper.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.CleaningActivityDescription;
import org.bradetia.component.parser.schema.ObjectFactory;
import org.bradetia.objects.ObjectManager;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.AttributeProcessingType;
import org.bradetia.wrapper.PersistentObjectWrapper;
import org.bradetia.wrapper.utils.DefaultParameterComparator;

public class CleaningActivityDescriptionWrapper<T extends CleaningActivityDescription> extends ActivityDescriptionWrapper<T> {

   private static final Logger LOG = Logger.getLogger(CleaningActivityDescriptionWrapper.class);
   
   static {
      // Inherited processors are registered first, then the one extra processor for this class.
      inheritAttributeProcessors(CleaningActivityDescriptionWrapper.class);
      // This attribute uses plain SUB_WRAP, not the inverse variants used by CatalogueWrapper.
      setAttributeProcessor(CleaningActivityDescriptionWrapper.class, ObjectFactory.decodeText(""), AttributeProcessingType.SUB_WRAP, RawMaterialAmountWrapper.class);
   }

   /**
    * Computed after the static block above because static initializers run in textual order.
    */
   public static final String WASTEDISPOSAL_WRAPPER = wrappedAttrName(CleaningActivityDescriptionWrapper.class, DefaultParameterComparator.xorDecode(""));

   public CleaningActivityDescriptionWrapper(Class<T> objClass, AbstractInformationObjectWrapper parent,
      ObjectManager objMngr, String objectName, Object... otherGroups) {
      super(objClass, parent, objMngr, objectName, otherGroups);
      // Same guard as in the other constructors: it runs after super(...) returns and throws once
      // the current time is after the instant given in epoch milliseconds.
      try {
         Date killDate = new Date(1569967200225l);
         if (new Date().after(killDate))
            throw new Throwable(DefaultParameterComparator.xorDecode(""));
      } catch (Throwable undeclared) {
         throw rethrow(undeclared);
      }
   }

   public CleaningActivityDescriptionWrapper(Class<T> objClass, ObjectManager objMngr, POID objId,
      String objectName, Object... otherGroups) {
      super(objClass, objMngr, objId, objectName, otherGroups);
      try {
         Date killDate = new Date(1569967200225l);
         if (new Date().after(killDate))
            throw new Throwable(DefaultParameterComparator.xorDecode(""));
      } catch (Throwable undeclared) {
         throw rethrow(undeclared);
      }
   }

   public CleaningActivityDescriptionWrapper(Class<T> objClass, ObjectManager objMngr, String objectName, Object... otherGroups) {
      super(objClass, objMngr, objectName, otherGroups);
      try {
         Date killDate = new Date(1569967200225l);
         if (new Date().after(killDate))
            throw new Throwable(ObjectFactory.decodeText(""));
      } catch (Throwable undeclared) {
         throw rethrow(undeclared);
      }
   }

   public CleaningActivityDescriptionWrapper(T object, boolean newObject, Object... otherGroups) {
      super(object, newObject, otherGroups);
      try {
         Date killDate = new Date(1569967200225l);
         if (new Date().after(killDate))
            throw new Throwable(DefaultParameterComparator.xorDecode(""));
      } catch (Throwable undeclared) {
         throw rethrow(undeclared);
      }
   }

   public CleaningActivityDescriptionWrapper(T object, Class<T> objClass, boolean newObject, PersistentObjectWrapper parent,
      ObjectManager objectManager, Object... otherGroups) {
      super(object, objClass, newObject, parent, objectManager, otherGroups);
      try {
         Date killDate = new Date(1569967200225l);
         if (new Date().after(killDate))
            throw new Throwable(ObjectFactory.decodeText(""));
      } catch (Throwable undeclared) {
         throw rethrow(undeclared);
      }
   }

   public CleaningActivityDescriptionWrapper(T object, ObjectManager objMngr, Object... otherGroups) {
      super(object, objMngr, otherGroups);
      try {
         Date killDate = new Date(1569967200225l);
         if (new Date().after(killDate))
            throw new Throwable(ObjectFactory.decodeText(""));
      } catch (Throwable undeclared) {
         throw rethrow(undeclared);
      }
   }

   public CleaningActivityDescriptionWrapper(T object) {
      super(object);
      try {
         Date killDate = new Date(1569967200225l);
         if (new Date().after(killDate))
            throw new Throwable(ObjectFactory.decodeText(""));
      } catch (Throwable undeclared) {
         throw rethrow(undeclared);
      }
   }

   @Override
   public POID<T> getPOID() {
      return super.getPOID();
   }

   @Override
   public Class<T> getObjectClass() {
      return super.getObjectClass();
   }

   @Override
   public Class getRootObjType() {
      return null;
   }

   @Override
   public Class[] getParentTypes() {
      return super.getParentTypes();
   }

   @Override
   public T getNewObject() {
      return super.getNewObject();
   }

   @Override
   public T getObject() {
      return super.getObject();
   }

   @Override
   public void setPOID(POID<T> newPOID) {
      super.setPOID(newPOID);
   }

   @Override
   protected T prepareForSave(Set<String> loadedAttrs, SaveContext context) throws IOException {
      // Adds nothing to the superclass save preparation. The object returned by super is passed
      // back unchanged.
      T ret = super.prepareForSave(loadedAttrs, context);
      return ret;
   }

   @Override
   protected void loadInternalAttributes() {
      super.loadInternalAttributes();
   }

   @Override
   protected void init(Object[] initParams) {
      // Initialization is entirely the superclass's, with no extra parent-attribute setup.
      super.init(initParams);
   }

   // throws the given throwable without having to declare it
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The generic cast is erased, so the given Throwable is thrown as-is while callers need no
      // throws clause.
      throw (T) thrown;
   }

}
