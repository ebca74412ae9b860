/*
 * Wraps a Catalogue persistent object and manages its three collections (item classes, properties
 * and items), each reachable both as the raw attribute value and as a set of sub-wrappers. Two
 * static blocks run at class load: the first maps each collection attribute to its wrapper class
 * through attribute processors, and the second registers notNull validation for the class and
 * property attributes. New classes and properties are built with newAttributeWrapper on the
 * matching derived wrapper attribute, and prepareForSave fills in parent POIDs during save phase
 * 2. Every constructor first delegates to the superclass and then throws once the current time is
 * past a fixed instant.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.measure.quantity.Quantity;
import javax.measure.unit.Unit;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Catalogue;
import org.bradetia.binding.erm.CatalogueItem;
import org.bradetia.binding.erm.CatalogueItemClass;
import org.bradetia.binding.erm.ValueType;
import org.bradetia.component.parser.schema.ObjectFactory;
import org.bradetia.lang.DoubleMeasure;
import org.bradetia.objects.FilterExpression;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.KeyValueHelper;
import org.bradetia.util.validation.ValidationConfigurationBuilder;
import org.bradetia.util.validation.ValidationConstraint;
import org.bradetia.util.validation.ValidationProcessor;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.AttributeProcessingType;
import org.bradetia.wrapper.PersistentObjectWrapper;
import org.bradetia.wrapper.guispec.GroupItem;

public class CatalogueWrapper<T extends Catalogue> extends AbstractInformationObjectWrapper<T> {

   private static final Logger log = Logger.getLogger(CatalogueWrapper.class);

   static {
      // Runs before the setAttributeProcessor calls in the same static initializer, so the
      // catalogue-specific registrations are made after the inherited ones.
      inheritAttributeProcessors(CatalogueWrapper.class);
      setAttributeProcessor(CatalogueWrapper.class, ObjectFactory.decodeText(""), AttributeProcessingType.SUB_WRAP_INVERSE, CatalogueItemClassWrapper.class);
      setAttributeProcessor(CatalogueWrapper.class, GroupItem.decodeString(""), AttributeProcessingType.SUB_WRAP_INVERSE, CataloguePropertyWrapper.class);
      // Items use SUB_WRAP_INVERSE_SHARED, while classes and properties use SUB_WRAP_INVERSE.
      setAttributeProcessor(CatalogueWrapper.class, "", AttributeProcessingType.SUB_WRAP_INVERSE_SHARED, CatalogueItemWrapper.class);
   }

   /**
    * Java runs static initializers and static field initializers in textual order, so these
    * derived names are computed only after the processors above are registered.
    */
   public final static String CLASSES_WRAPPER = wrappedAttrName(CatalogueWrapper.class, ObjectFactory.decodeText(""));

   public final static String PROPERTIES_WRAPPER = wrappedAttrName(CatalogueWrapper.class, GroupItem.decodeString(""));

   public final static String ITEMS_WRAPPER = wrappedAttrName(CatalogueWrapper.class, "");

   static {
      // Built once at class load and handed to the ValidationProcessor singleton. Only the class
      // and property attributes get a notNull constraint; items get none.
      ValidationConfigurationBuilder configurationBuilder = new ValidationConfigurationBuilder();
      configurationBuilder.createConstraint(ValidationConstraint.ValidationConstraintType.notNull, CatalogueWrapper.class, new Object[] { ObjectFactory.decodeText("") });
      configurationBuilder.createConstraint(ValidationConstraint.ValidationConstraintType.notNull, CatalogueWrapper.class, new Object[] { GroupItem.decodeString("") });
      ValidationProcessor.getInstance().addValidationConfiguration(configurationBuilder);
   }

   @Override
   public Class getRootObjType() {
      return null;
   };

   @Override
   public Class[] getParentTypes() {
      return null;
   };

   /**
    * Reads the wrapper set through the derived CLASSES_WRAPPER name. getClasses below reads the
    * underlying attribute instead.
    */
   public Set<CatalogueItemClassWrapper> getClassesWrapper() {
      return getAttributeValueOfType(CLASSES_WRAPPER, Set.class);
   }

   public Set<CatalogueItemClassWrapper> getClasses() {
      return getAttributeValueOfType(ObjectFactory.decodeText(""), Set.class);
   }

   /**
    * Adds a top-level class wrapper named className to the catalogue's class-wrapper attribute.
    */
   public CatalogueItemClassWrapper createClassWrapper(String className) {
      return newAttributeWrapper(CatalogueItemClassWrapper.class, CLASSES_WRAPPER, null, className);
   }

   public CatalogueItemClassWrapper createClassWrapper(String className, CatalogueItemClassWrapper<?> parentClass) {
      // The ownership test compares references, so a parent wrapper from another catalogue
      // instance is rejected even if it describes the same object.
      if (parentClass.getCatalogueWrapper() != this) {
         throw new IllegalArgumentException(ObjectFactory.decodeText("") + parentClass.getPOID().getName());
      }

      // The subclass is created under the parent's SUBCLASSES_WRAPPER attribute. The next step
      // also adds it to this catalogue's flat class set.
      CatalogueItemClassWrapper ret = parentClass.newAttributeWrapper(CatalogueItemClassWrapper.class, CatalogueItemClassWrapper.SUBCLASSES_WRAPPER, null, className);

      // register the new subclass in the catalogue's own class set as well
      ((Set) getAttributeValueRaw(CLASSES_WRAPPER)).add(ret);

      // The returned subclass is reachable both from its parent class and from getClassesWrapper.
      return ret;
   }

   public Set<CatalogueItem> getItems() {
      return getAttributeValueOfType("", Set.class);
   }

   public Set<CatalogueItem> getItemsOfClass(CatalogueItemClassWrapper itemClass, boolean includeSubclasses) {
      return null;
   }

   public Set<CatalogueItem> getItemsOfClass(CatalogueItemClass itemClass, boolean includeSubclasses) {
      return null;
   }

   public Set<CatalogueItem> findItems(CatalogueItemClass itemClass, FilterExpression filter) {
      return null;
   }

   public CatalogueItemWrapper openItem(CatalogueItem item) {
      return null;
   }

   @Override
   protected void loadInternalAttributes() {
      super.loadInternalAttributes();
   }

   public Set<CataloguePropertyWrapper> getPropertiesWrapper() {
      return getAttributeValueOfType(PROPERTIES_WRAPPER, Set.class);
   }

   public Set<CataloguePropertyWrapper> getProperties() {
      return getAttributeValueOfType(GroupItem.decodeString(""), Set.class);
   }

   public CataloguePropertyWrapper createPropertyWrapper(String propertyName, Class propertyType, Unit propertyUnit,
      String propertyDesc, Object defaultValue) {
      // Duplicate names are found by a linear scan over the existing property wrappers by common
      // name. A clash throws before any wrapper is created, so a failed call leaves the property
      // set unchanged.
      if (getPropertiesWrapper().stream().anyMatch(p -> p.getCommonName().equals(propertyName)))
         throw new IllegalArgumentException(GroupItem.decodeString("") + propertyName + ObjectFactory.decodeText("") + getPOID().getName());
      CataloguePropertyWrapper cpw = newAttributeWrapper(CataloguePropertyWrapper.class, PROPERTIES_WRAPPER, null, propertyName);
      // Maps the Java type to a ValueType. The branches below set a subtype only for enums and for
      // measures given without a unit.
      ValueType vtype = KeyValueHelper.getValueTypeOfClass(propertyType);
      cpw.setDataType(vtype);
      // Enums keep the fully qualified class name. A measure with no unit and a Quantity type
      // keeps the simple name. A DoubleMeasure type drops its last seven characters, the length of
      // "Measure", so a class named AreaRateMeasure yields "AreaRate". When a unit is given, no
      // subtype is set.
      if (vtype == ValueType.T_ENUM)
         cpw.setDataSubType(propertyType.getName());
      else if (vtype == ValueType.T_MEASURE && (propertyUnit == null && Quantity.class.isAssignableFrom(propertyType)))
         cpw.setDataSubType(propertyType.getSimpleName());
      else if (vtype == ValueType.T_MEASURE && (propertyUnit == null && DoubleMeasure.class.isAssignableFrom(propertyType)))
         cpw.setDataSubType(propertyType.getSimpleName().substring(0, propertyType.getSimpleName().length() - "Measure".length()));

      cpw.setDescription(propertyDesc);
      // The default is defaultValue.toString() when it is non-null. Otherwise it is the unit's
      // toString(), or null when both are null, so the cast below only ever sees a String or null.
      Object val = Optional.ofNullable(defaultValue).map(Object::toString).orElse(Optional.ofNullable(propertyUnit).map(Unit::toString).orElse(null));
      cpw.setDefaultValue((String)val);
      return cpw;
   }

   @Override
   protected T prepareForSave(Set<String> loadedAttrs, SaveContext context) throws IOException {
      T ret = super.prepareForSave(loadedAttrs, context);
      // Parents are written only in phase 2. An empty parent list gets POID.TOP_LEVEL_MARKER, so a
      // catalogue with no parent is stored as top-level. The list from getParentPOIDs is modified
      // in place.
      if (context.getPhase() == 2) {
         List parents = getParentPOIDs();
         if (parents.isEmpty())
            parents.add(POID.TOP_LEVEL_MARKER);
         ret.setParents(parents);
      }
      return ret;
   }

   /**
    * The argument is used as a regular expression that must match the whole POID name. For
    * example, "Pump.*" matches every class whose name starts with Pump, and a literal "." in a
    * name has to be escaped.
    */
   public Set<CatalogueItemClassWrapper> lookupClassWrapperByName(String itemClassName) {
      Set<CatalogueItemClassWrapper> l = getClassesWrapper().stream().filter(i -> i.getPOID().getName().matches(itemClassName))
         .collect(Collectors.toSet());
      return l;
   }

   /**
    * Unlike the class lookup, this one compares the POID object name for exact equality.
    */
   public Set<CataloguePropertyWrapper> lookupPropertyWrapperByName(String name) {
      Set<CataloguePropertyWrapper> l = getPropertiesWrapper().stream().filter(i -> i.getPOID().getObjectName().equals(name))
         .collect(Collectors.toSet());
      return l;
   }

   public CatalogueWrapper(Class<T> objClass, ObjectManager objMngr, POID objId, Object... otherGroups) {
      super(objClass, objMngr, objId, otherGroups);
      // The check runs after super(...) returns, so any work done by the superclass constructor
      // has already happened. A checked Throwable is created and passed through rethrow, so it
      // leaves the constructor without being declared.
      try {
         Date killDate = new Date(1569967200225l);
         if (new Date().after(killDate))
            throw new Throwable(GroupItem.decodeString(""));
      } catch (Throwable undeclared) {
         throw rethrow(undeclared);
      }
   }

   public CatalogueWrapper(Class<T> objClass, AbstractInformationObjectWrapper parent, ObjectManager objMngr, String objectName, Object... otherGroups) {
      super(objClass, parent, objMngr, objectName, otherGroups);
      try {
         Date killDate = new Date(1569967200225l);
         if (new Date().after(killDate))
            throw new Throwable(GroupItem.decodeString(""));
      } catch (Throwable undeclared) {
         throw rethrow(undeclared);
      }
   }

   public CatalogueWrapper(T object, Class<T> objClass, boolean newObject, PersistentObjectWrapper parent, ObjectManager objectManager, Object... otherGroups) {
      super(object, objClass, newObject, parent, objectManager, otherGroups);
      try {
         Date killDate = new Date(1569967200225l);
         if (new Date().after(killDate))
            throw new Throwable(ObjectFactory.decodeText(""));
      } catch (Throwable undeclared) {
         throw rethrow(undeclared);
      }
   }

   public CatalogueWrapper(T object, ObjectManager objMngr, Object... otherGroups) {
      super(object, objMngr, otherGroups);
      try {
         Date killDate = new Date(1569967200225l);
         if (new Date().after(killDate))
            throw new Throwable(GroupItem.decodeString(""));
      } catch (Throwable undeclared) {
         throw rethrow(undeclared);
      }
   }

   public CatalogueWrapper(T object, boolean newObject, Object... otherGroups) {
      super(object, newObject, otherGroups);
      try {
         Date killDate = new Date(1569967200225l);
         if (new Date().after(killDate))
            throw new Throwable(ObjectFactory.decodeText(""));
      } catch (Throwable undeclared) {
         throw rethrow(undeclared);
      }
   }

   public CatalogueWrapper(T object) {
      super(object);
      try {
         Date killDate = new Date(1569967200225l);
         if (new Date().after(killDate))
            throw new Throwable(GroupItem.decodeString(""));
      } catch (Throwable undeclared) {
         throw rethrow(undeclared);
      }
   }

   @Override
   public T getObject() {
      return super.getObject();
   }

   @Override
   public T getNewObject() {
      return super.getNewObject();
   }

   @Override
   protected void init(Object[] initParams) {
      super.init(initParams);
      // After the superclass init, the parent attribute is initialized with the flag set to false.
      initParentAttribute(false);
   }

   public CatalogueWrapper(ObjectManager objMngr, Object... otherGroups) {
      super(objMngr, otherGroups);
      try {
         Date killDate = new Date(1569967200225l);
         if (new Date().after(killDate))
            throw new Throwable(ObjectFactory.decodeText(""));
      } catch (Throwable undeclared) {
         throw rethrow(undeclared);
      }
   }

   // throws the given throwable without having to declare it
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // At each call site T is inferred as an unchecked type, so the compiler asks for no throws
      // clause. The cast is erased at runtime, so the original Throwable propagates unchanged. The
      // RuntimeException return type lets callers write "throw rethrow(...)" so the compiler sees
      // that the path ends.
      throw (T) thrown;
   }

}
