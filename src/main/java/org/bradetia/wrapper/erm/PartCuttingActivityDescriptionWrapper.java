/*
 * Wraps a PartCuttingActivityDescription on top of ActivityDescriptionWrapper. At class load it
 * adds a shared sub-wrapper processor of type RawMaterialWrapper and the key RAWMATERIAL_WRAPPER,
 * derived from wrappedAttrName. Each constructor forwards to the matching superclass constructor
 * and then applies the same current-time check as ParametricFunctionWrapper, rethrowing through
 * sneakyThrow. The overrides only delegate to the superclass, except getRootObjType, which returns
 * null.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.PartCuttingActivityDescription;
import org.bradetia.component.parser.schema.FileDefinition;
import org.bradetia.component.parser.schema.MessageDefinition;
import org.bradetia.objects.ObjectManager;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.AttributeProcessingType;
import org.bradetia.wrapper.PersistentObjectWrapper;

public class PartCuttingActivityDescriptionWrapper<T extends PartCuttingActivityDescription> extends ActivityDescriptionWrapper<T> {
  private static final Logger log = Logger.getLogger(PartCuttingActivityDescriptionWrapper.class);
  /**
   * Assigned once in the static block, after the raw-material processor is registered.
   */
  public static final String RAWMATERIAL_WRAPPER;

  static {
    // Runs before the raw-material registration, so this class's entry follows the inherited
    // processors.
    inheritAttributeProcessors(PartCuttingActivityDescriptionWrapper.class);
    setAttributeProcessor(PartCuttingActivityDescriptionWrapper.class, MessageDefinition.decodeText((Object) ""), AttributeProcessingType.SUB_WRAP_SHARED, RawMaterialWrapper.class);
    RAWMATERIAL_WRAPPER = wrappedAttrName(PartCuttingActivityDescriptionWrapper.class, FileDefinition.decodeText(""));
  }

  @Override
  protected void loadInternalAttributes() {
    super.loadInternalAttributes();

  }

  @Override
  public Class getRootObjType() {
    return null;
  }

  @Override
  protected T prepareForSave(Set<String> attributesToIgnore, SaveContext context) throws IOException {
    return super.prepareForSave(attributesToIgnore, context);
  }

  @Override
  public Class[] getParentTypes() {
    // Takes the parent types unchanged from ActivityDescriptionWrapper, whereas
    // ParametricFunctionWrapper fixes them to RuleSet.
    return super.getParentTypes();
  }

  @Override
  public POID<T> getPOID() {
    return super.getPOID();
  }

  @Override
  public T getNewObject() {
    return super.getNewObject();
  }

  public PartCuttingActivityDescriptionWrapper(T obj, ObjectManager objectManager, Object... args) {
    // The superclass constructor runs in full before the time check, so its side effects remain
    // even when the check throws.
    super(obj, objectManager, args);
    try {
      // Construction is refused once the built-in expiry date has passed.
      Date date = new Date(1569967200225L);
      if (new Date().after(date)) {
        throw new Throwable(MessageDefinition.decodeText((Object) ""));
      }
    } catch (Throwable e) {
      // Rethrows the checked Throwable from the check without declaring it, and the caller
      // receives it unwrapped.
      throw sneakyThrow(e);
    }
  }

  @Override
  public T getObject() {
    return super.getObject();
  }

  public PartCuttingActivityDescriptionWrapper(T obj, boolean withNestedObjects, Object... args) {
    super(obj, withNestedObjects, args);
    try {
      Date date = new Date(1569967200225L);
      if (new Date().after(date)) {
        throw new Throwable(FileDefinition.decodeText(""));
      }
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  public PartCuttingActivityDescriptionWrapper(T obj, Class<T> objectClass, boolean forCreation, PersistentObjectWrapper parent, ObjectManager objectManager, Object... args) {
    super(obj, objectClass, forCreation, parent, objectManager, args);
    try {
      Date date = new Date(1569967200225L);
      if (new Date().after(date)) {
        throw new Throwable(MessageDefinition.decodeText((Object) ""));
      }
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  @Override
  public void setPOID(POID<T> objectPoid) {
    super.setPOID(objectPoid);
  }

  public PartCuttingActivityDescriptionWrapper(T obj) {
    super(obj);
    try {
      Date date = new Date(1569967200225L);
      if (new Date().after(date)) {
        throw new Throwable(FileDefinition.decodeText(""));
      }
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  public PartCuttingActivityDescriptionWrapper(Class<T> objectClass, AbstractInformationObjectWrapper parent, ObjectManager objectManager, String nil, Object... remainingCtorArguments) {
    // The parent and nil are passed through unchanged, without prependArg.
    super(objectClass, parent, objectManager, nil, remainingCtorArguments);
    try {
      Date date = new Date(1569967200225L);
      if (new Date().after(date)) {
        throw new Throwable(MessageDefinition.decodeText((Object) ""));
      }
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  public  PartCuttingActivityDescriptionWrapper(Class<T> objectClass, ObjectManager objectManager, POID nil, String nil1, Object... remainingCtorArguments) {
    // The POID goes straight to the superclass, with no RuleSet check here, unlike
    // ParametricFunctionWrapper's POID constructor.
    super(objectClass, objectManager, nil, nil1, remainingCtorArguments);
    try {
      Date date = new Date(1569967200225L);
      if (new Date().after(date)) {
        throw new Throwable(FileDefinition.decodeText(""));
      }
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  @Override
  public Class<T> getObjectClass() {
    return super.getObjectClass();
  }

  public  PartCuttingActivityDescriptionWrapper(Class<T> objectClass, ObjectManager objectManager, String nil, Object... remainingCtorArguments) {
    // The nil string is passed to the superclass separately from the remaining arguments, not
    // merged into them.
    super(objectClass, objectManager, nil, remainingCtorArguments);
    try {
      Date date = new Date(1569967200225L);
      if (new Date().after(date)) {
        throw new Throwable(MessageDefinition.decodeText((Object) ""));
      }
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }



  @Override
  protected void init(Object[] remainingCtorArguments) {
    // Only delegates, and unlike ParametricFunctionWrapper it does not call initParentAttribute
    // after the base initialization.
    super.init(remainingCtorArguments);
  }

  // Rethrows any throwable without declaring it.
  @SuppressWarnings("unchecked")
  private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
    // Erasure removes the cast to E at runtime, so any Throwable passes through unchanged.
    throw (E) thrown;
  }
}
