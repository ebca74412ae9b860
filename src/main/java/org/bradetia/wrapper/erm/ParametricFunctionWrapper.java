/*
 * Wraps a ParametricFunction binding object for the wrapper framework. At class load it registers
 * a shared sub-wrapper processor of type ParameterWrapper and derives the two attribute keys
 * through which the input-parameter list and the result are read back. Each constructor first runs
 * a superclass constructor and then compares the current time with a fixed instant, throwing
 * through sneakyThrow once that instant has passed. The expression getter and setter always throw,
 * and most overrides only delegate; init also sets up the parent attribute.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.ParametricFunction;
import org.bradetia.binding.erm.RuleSet;
import org.bradetia.component.parser.schema.ConfigItem;
import org.bradetia.component.parser.schema.MessageDefinition;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.Assertions;
import org.bradetia.util.validation.ValidationConfigurationBuilder;
import org.bradetia.util.validation.ValidationProcessor;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.AttributeProcessingType;
import org.bradetia.wrapper.PersistentObjectWrapper;

public class ParametricFunctionWrapper<T extends ParametricFunction>
    extends AbstractInformationObjectWrapper<T> {

  private static final Logger log = Logger.getLogger(ParametricFunctionWrapper.class);


  /**
   * Assigned once in the static block from wrappedAttrName and passed to getAttributeValue by the
   * accessors further down.
   */
  public static final String PARAMETERS_WRAPPER;
  public static final String RESULT_WRAPPER;

  static {
    // Runs before this class's own setAttributeProcessor calls, so the class's registrations
    // follow the inherited setup.
    inheritAttributeProcessors(ParametricFunctionWrapper.class);
    setAttributeProcessor(ParametricFunctionWrapper.class,
        "",
        AttributeProcessingType.SUB_WRAP_SHARED,
        ParameterWrapper.class);
    setAttributeProcessor(ParametricFunctionWrapper.class,
        "",
        AttributeProcessingType.SUB_WRAP_SHARED,
        ParameterWrapper.class);
    PARAMETERS_WRAPPER = wrappedAttrName(ParametricFunctionWrapper.class, "");
    RESULT_WRAPPER = wrappedAttrName(ParametricFunctionWrapper.class, "");
    // A builder with no settings applied is added to the shared ValidationProcessor instance, once
    // per class load.
    ValidationConfigurationBuilder b = new ValidationConfigurationBuilder();
    ValidationProcessor.getInstance().addValidationConfiguration(b);
  }

  @Override
  protected void loadInternalAttributes() {
    super.loadInternalAttributes();
  }

  public ParametricFunctionWrapper(T obj, ObjectManager objectManager, Object... args) {
    super(obj, objectManager, args);
    // The check can only follow super(...), which Java requires first, so superclass construction
    // has already run when the throw happens.
    try {
      // Construction is refused once the built-in expiry date has passed.
      Date date = new Date(1569967200225L);
      if (new Date().after(date)) {
        throw new Throwable(ConfigItem.decodeText(""));
      }
    } catch (Throwable e) {
      // Lets the checked Throwable leave the constructor without a throws clause, and the caller
      // receives it unwrapped.
      throw sneakyThrow(e);
    }
  }

  public ParametricFunctionWrapper(T obj, ObjectManager objectManager, RuleSetWrapper parent) {
    // Passes a null object class, forCreation true, the rule-set parent and an empty argument
    // array.
    super(obj, (Class) null, true , parent, objectManager, new Object[0]);
    try {
      Date date = new Date(1569967200225L);
      if (new Date().after(date)) {
        throw new Throwable(MessageDefinition.decodeText((Object) ""));
      }
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  /**
   * Expression access is unsupported, so callers must not call this or setExpression.
   */
  public String getExpression() throws UnsupportedOperationException {
    throw new UnsupportedOperationException(MessageDefinition.decodeText((Object) ""));
  }

  public void setExpression(String value) throws UnsupportedOperationException {
    throw new UnsupportedOperationException(MessageDefinition.decodeText((Object) ""));
  }

  /**
   * Scans the input list in order with a case-sensitive equals and returns the first match, or
   * null if there is none or the list is empty; with inputs named a, b, a, asking for a returns
   * the first one.
   */
  public ParameterWrapper findInputParameterWrapper(String name) {
    for (final ParameterWrapper inParamWrp : getInputParameterWrappers()) {
      if (inParamWrp.getCommonName().equals(name)) {
        return inParamWrp;
      }
    }
    return null;
  }

  public ParametricFunctionWrapper(T obj, boolean withNestedObjects,
      Object... args) {
    super(obj, withNestedObjects, args);
    try {
      Date date = new Date(1569967200225L);
      if (new Date().after(date)) {
        throw new Throwable(ConfigItem.decodeText(""));
      }
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  public ParametricFunctionWrapper(T obj, Class<T> objectClass, boolean forCreation,
      PersistentObjectWrapper parent, ObjectManager objectManager, Object... args) {
    super(obj, objectClass, forCreation, parent, objectManager, args);
    try {
      Date date = new Date(1569967200225L);
      if (new Date().after(date)) {
        throw new Throwable(ConfigItem.decodeText(""));
      }
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  @Override
  public Class getRootObjType() {
    return null;
  }

  @Override
  public Class[] getParentTypes() {
    // RuleSet is the only declared parent type, matching the RuleSet check on the POID
    // constructor.
    return new Class[]{RuleSet.class};
  }

  @Override
  public T getObject() {
    return super.getObject();
  }

  @Override
  protected T prepareForSave(Set<String> attributesToIgnore,
      SaveContext context) throws IOException {
    return super.prepareForSave(attributesToIgnore, context);
  }

  @Override
  protected boolean prepareForUpdate() {
    return super.prepareForUpdate();
  }

  @Override
  protected void init(Object[] args) {
    super.init(args);
    // Runs after super.init so the parent attribute is set up on top of the base initialization.
    initParentAttribute(false);
  }

  @Override
  public T getNewObject() {
    return super.getNewObject();
  }

  @Override
  public void validateAttribute(String attrName, Object value)
      throws IllegalArgumentException {
    super.validateAttribute(attrName, value);
  }


  public ParametricFunctionWrapper(Class<T> objectClass, ObjectManager objectManager,
      RuleSetWrapper parent, String nil,
      Object... remainingCtorArguments) {
    // prependArg puts nil ahead of the remaining arguments, so the superclass receives it as the
    // first extra argument.
    super(objectClass, objectManager, parent, prependArg(nil, remainingCtorArguments));
    try {
      Date date = new Date(1569967200225L);
      if (new Date().after(date)) {
        throw new Throwable(MessageDefinition.decodeText((Object) ""));
      }
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }


  public List<ParameterWrapper> getInputParameterWrappers() {
    // Never returns null: an unset attribute yields the immutable Collections.EMPTY_LIST, and
    // adding to that list throws UnsupportedOperationException.
    return Optional.ofNullable((List<ParameterWrapper>) getAttributeValue(PARAMETERS_WRAPPER))
        .orElse(Collections.EMPTY_LIST);
  }

  public ParameterWrapper getResultWrapper() {
    // Returns null when the result attribute is unset, and a value of another type stored under
    // the key fails the cast.
    return (ParameterWrapper) getAttributeValue(RESULT_WRAPPER);
  }


  public ParametricFunctionWrapper(Class<T> objectClass, ObjectManager objectManager, POID nil, String nil1,
      Object... remainingCtorArguments) {
    // The supplier yields the parent POID only when it is a RuleSet and null otherwise; a null nil
    // would make the supplier throw NullPointerException if it is called.
    super(objectClass, objectManager,
        (POID) Assertions.check(ConfigItem.decodeText(""), () -> nil.isA(RuleSet.class) ? nil : null),
        prependArg(nil1, remainingCtorArguments));
    try {
      Date date = new Date(1569967200225L);
      if (new Date().after(date)) {
        throw new Throwable(MessageDefinition.decodeText((Object) ""));
      }
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  public ParametricFunctionWrapper(T obj) {
    super(obj);
    try {
      Date date = new Date(1569967200225L);
      if (new Date().after(date)) {
        throw new Throwable(ConfigItem.decodeText(""));
      }
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  public ParametricFunctionWrapper(Class<T> objectClass, AbstractInformationObjectWrapper parent, ObjectManager objectManager, String nil,
      Object... remainingCtorArguments) {
    super(objectClass, parent, objectManager, nil, remainingCtorArguments);
    try {
      Date date = new Date(1569967200225L);
      if (new Date().after(date)) {
        throw new Throwable(ConfigItem.decodeText(""));
      }
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  // Rethrows any throwable without declaring it.
  @SuppressWarnings("unchecked")
  private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
    // The cast to E is erased, so there is no runtime check and the original throwable propagates
    // as it is; the RuntimeException return type only lets callers write throw.
    throw (E) thrown;
  }
}
