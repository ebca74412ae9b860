/*
 * Wraps a SupportActivityDescription on top of ActivityDescriptionWrapper. Each constructor first
 * hands its arguments to the matching superclass constructor and then applies a time check that
 * fails construction after a fixed instant. Most overrides only delegate. getRootObjType returns
 * null, and the type of work is read and written as a ResourceCapabilityType attribute under a
 * decoded name.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.ResourceCapabilityType;
import org.bradetia.binding.erm.SupportActivityDescription;
import org.bradetia.component.parser.schema.ConfigItem;
import org.bradetia.component.parser.schema.FileDefinition;
import org.bradetia.objects.ObjectManager;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.PersistentObjectWrapper;

public class SupportActivityDescriptionWrapper<T extends org.bradetia.binding.erm.SupportActivityDescription>
                                                extends ActivityDescriptionWrapper<T>{
   private static final Logger log= Logger.getLogger(SupportActivityDescriptionWrapper.class);

   static {
        // Runs once at class initialisation, before any wrapper of this class is constructed.
        inheritAttributeProcessors(SupportActivityDescriptionWrapper.class );
        
    }
   public SupportActivityDescriptionWrapper(T object){
      super(object);
      try {
         // Once the current time is past this fixed instant, the Throwable is thrown, caught and
         // passed on unchecked through rethrow.
         Date date = new Date(1569967200225L);
         if (new Date().after(date)) {
            throw new Throwable(ConfigItem.decode(""));
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }
   public SupportActivityDescriptionWrapper(T object, boolean isSeed, Object... initParams){
      super(object,isSeed,initParams);
      try {
         // Same time check as in the single-argument constructor.
         Date date = new Date(1569967200225L);
         if (new Date().after(date)) {
            throw new Throwable(FileDefinition.decode(""));
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }
   public SupportActivityDescriptionWrapper(T object, ObjectManager objectManager, Object... initParams){
      super(object,objectManager,initParams);
      try {
         // Same time check as in the single-argument constructor.
         Date date = new Date(1569967200225L);
         if (new Date().after(date)) {
            throw new Throwable(FileDefinition.decode(""));
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }
   public SupportActivityDescriptionWrapper(Class<T> type, ObjectManager objectManager, POID poid,String displayName, Object... initParams){
      super(type,objectManager,poid,displayName,initParams);
      try {
         // Same time check as in the single-argument constructor.
         Date date = new Date(1569967200225L);
         if (new Date().after(date)) {
            throw new Throwable(FileDefinition.decode(""));
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }
   public SupportActivityDescriptionWrapper(Class<T> type,ObjectManager objectManager, String displayName, Object... initParams){
      // Unlike the POID constructor above, the display name goes straight to the superclass
      // overload that takes no identifier.
      super(type,objectManager,displayName,initParams);
      try {
         // Same time check as in the single-argument constructor.
         Date date = new Date(1569967200225L);
         if (new Date().after(date)) {
            throw new Throwable(FileDefinition.decode(""));
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }
   public SupportActivityDescriptionWrapper(Class<T> type, AbstractInformationObjectWrapper parent, ObjectManager objectManager, String displayName, Object... initParams){
      super(type, parent, objectManager, displayName, initParams);
      try {
         // Same time check as in the single-argument constructor.
         Date date = new Date(1569967200225L);
         if (new Date().after(date)) {
            throw new Throwable(FileDefinition.decode(""));
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }
   @Override
   public POID<T> getPOID(){
      return super.getPOID();
   }
   @Override
   public void setPOID(POID<T> poid){
      super.setPOID(poid);
   }
   @Override
   protected void init(Object[] args){
      super.init(args);
   }
   public SupportActivityDescriptionWrapper(T object, Class<T> wrapType, boolean isSeed,PersistentObjectWrapper parent, ObjectManager objectManager,Object... initParams){
      super(object,wrapType,isSeed, parent, objectManager,initParams);
      try {
         // Same time check as in the single-argument constructor.
         Date date = new Date(1569967200225L);
         if (new Date().after(date)) {
            throw new Throwable(ConfigItem.decode(""));
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }
   @Override
   public Class getRootObjType(){
      // Returns null instead of asking the superclass, so callers get no root type from this
      // wrapper.
      return null;
   }
   @Override
   public T getObject(){
      return super.getObject();
   }
   @Override
   public T getNewObject(){
      return super.getNewObject();
   }
   @Override
   public Class<T> getObjectClass(){
      return super.getObjectClass();
   }
   @Override
   protected void loadInternalAttributes() {
      super.loadInternalAttributes();
   }
   @Override
   public Class[] getParentTypes(){
      return super.getParentTypes();
   }
   @Override
   protected T prepareForSave(Set<String> changedNonSystemAttributes,SaveContext context) throws java.io.IOException{
               // No extra save step here, unlike wrappers that split distributions in phase 2; the
               // superclass does all of the preparation.
               return  super.prepareForSave(changedNonSystemAttributes,context);
   }
   public ResourceCapabilityType getTypeOfWork() {
      // Reads the attribute through getAttributeValueOfType, so the stored value comes back typed
      // as ResourceCapabilityType.
      return getAttributeValueOfType(ConfigItem.decode(""), ResourceCapabilityType.class);
	}
   public void setTypeOfWork(ResourceCapabilityType type) {
      // Stores through the two-argument setAttributeValue, without the createNewDist and
      // validation arguments that the four-argument form takes.
      this.setAttributeValue(ConfigItem.decode(""), type);
   }

   // throws any throwable without declaring it
   private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
      // Declaring a RuntimeException return type lets each constructor write "throw rethrow(...)".
      // The generic E is inferred unchecked there, so checked throwables escape too.
      throw (E) thrown;
   }
}
