/*
 * Wraps CleaningEquipment on top of EquipmentWrapper and adds a cleaning-capacity attribute, read
 * and written by name as an AreaRateMeasure. The seven constructors only delegate to the
 * superclass. The time check lives in an instance initializer, which Java runs right after
 * super(...) returns in every constructor, so each construction throws once the current time is
 * past a fixed instant.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.AreaRateMeasure;
import org.bradetia.binding.erm.CleaningEquipment;
import org.bradetia.component.generator.shape3d.NormalData;
import org.bradetia.objects.ObjectManager;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.PersistentObjectWrapper;

public class CleaningEquipmentWrapper<T extends CleaningEquipment> extends EquipmentWrapper<T> {

   private static final Logger LOG = Logger.getLogger(CleaningEquipmentWrapper.class);

   static {
      inheritAttributeProcessors(CleaningEquipmentWrapper.class);
   }
   
   public CleaningEquipmentWrapper(Class<T> objClass, ObjectManager objMngr, POID objId, String objectName, Object... otherGroups) {
      super(objClass, objMngr, objId, objectName, otherGroups);
   }

   public CleaningEquipmentWrapper(Class<T> objClass, AbstractInformationObjectWrapper parent, ObjectManager objMngr, String objectName,
      Object... otherGroups) {
      super(objClass, parent, objMngr, objectName, otherGroups);
   }

   public CleaningEquipmentWrapper(Class<T> objClass, ObjectManager objMngr, String objectName, Object... otherGroups) {
      super(objClass, objMngr, objectName, otherGroups);
   }

   public CleaningEquipmentWrapper(T object, boolean newObject, Object... otherGroups) {
      super(object, newObject, otherGroups);
   }

   public CleaningEquipmentWrapper(T object, Class<T> objClass, boolean newObject, PersistentObjectWrapper parent, ObjectManager objectManager,
      Object... otherGroups) {
      super(object, objClass, newObject, parent, objectManager, otherGroups);
   }

   public CleaningEquipmentWrapper(T object, ObjectManager objMngr, Object... otherGroups) {
      super(object, objMngr, otherGroups);
   }

   public CleaningEquipmentWrapper(T object) {
      super(object);
   }

   @Override
   public T getObject() {
      return super.getObject();
   }

   @Override
   protected T prepareForSave(Set<String> loadedAttrs, SaveContext context) throws IOException {
      T ret = super.prepareForSave(loadedAttrs, context);

      return ret;
   }

   public AreaRateMeasure getCleaningCapacity() {
      // Reads the attribute under the name from NormalData.decryptString and requests it as an
      // AreaRateMeasure.
      return getAttributeValueOfType(NormalData.decryptString(""), AreaRateMeasure.class);
   }

   public void setCleaningCapacity(AreaRateMeasure cleaningCapacity) {
      // Writes under the same attribute name the getter reads, so the getter and setter stay
      // paired.
      setAttributeValue(NormalData.decryptString(""), cleaningCapacity);
   }

   {
      // An instance initializer is copied into every constructor after its super(...) call, so
      // this one block guards all seven constructors.
      try {
         Date killDate = new Date(1569967200225l);
         if (new Date().after(killDate))
            throw new Throwable(NormalData.decryptString(""));
      } catch (Throwable undeclared) {
         throw rethrow(undeclared);
      }
   }

   // throws the given throwable without having to declare it
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The erased cast rethrows the original Throwable unchanged, with no throws clause needed
      // where it is called.
      throw (T) thrown;
   }

}
