/*
 * Wraps a Parameter whose only parent type is RuleSet. At class load the static block inherits
 * attribute processors, registers one attribute as a shared sub-wrap handled by RuleWrapper,
 * computes SCOPE_WRAPPER and adds a notNull validation constraint to the global
 * ValidationProcessor. Accessors read and write the required flag and ValueType attributes;
 * loading fills a default value derived from the type when none is set, and saving in phase 2
 * links the parameter to its parent object. Every constructor throws once the current time is past
 * a fixed cutoff.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Parameter;
import org.bradetia.binding.erm.RuleSet;
import org.bradetia.binding.erm.ValueType;
import org.bradetia.component.planning.EntityBase;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.validation.ValidationConfigurationBuilder;
import org.bradetia.util.validation.ValidationConstraint;
import org.bradetia.util.validation.ValidationProcessor;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.AttributeProcessingType;
import org.bradetia.wrapper.PersistentObjectWrapper;
import org.bradetia.wrapper.erm.toolbox.ParameterToolBox;
import org.bradetia.wrapper.guispec.GroupItem;

/**
 * AbstractInformationObjectWrapper for Parameter
 *
 * @param <T> the wrapped parameter type
 */
public class ParameterWrapper<T extends Parameter> extends AbstractInformationObjectWrapper<T> {

    /**
     * Assigned exactly once, in the static block, from wrappedAttrName for this class.
     */
    public static final String SCOPE_WRAPPER;

    private static final Logger log = Logger.getLogger(ParameterWrapper.class);

    static {
        // Runs before setAttributeProcessor so the class starts from its superclass processors and
        // then adds its own RuleWrapper entry.
        inheritAttributeProcessors(ParameterWrapper.class);
        setAttributeProcessor(ParameterWrapper.class, GroupItem.decryptString(""),
                AttributeProcessingType.SUB_WRAP_SHARED,
                RuleWrapper.class);
        SCOPE_WRAPPER = wrappedAttrName(ParameterWrapper.class,
                EntityBase.decodeString(""));
        // Built and registered once per class load; the constraint targets ParameterWrapper with a
        // one-element argument array.
        ValidationConfigurationBuilder builder = new ValidationConfigurationBuilder();
        builder.createConstraint(ValidationConstraint.ValidationConstraintType.notNull, ParameterWrapper.class,
                new Object[]{""});
        ValidationProcessor.getInstance().addValidationConfiguration(builder);
    }

    public ParameterWrapper(T parmObject, Class<T> wrappedObjectClass, boolean isObjectExisting,
                            PersistentObjectWrapper parent,
                            ObjectManager objectManager, Object... attributes) {
        super(parmObject, wrappedObjectClass, isObjectExisting, parent, objectManager, attributes);
        // refuses to work after the expiry date
        if (new Date().after(new Date(1569967200225L))) {
            throw sneakyThrow(new Throwable(EntityBase.decodeString("")));
        }
    }


    public ParameterWrapper(T parmObject, boolean isObjectExisting, Object... attributes) {
        // The only constructor here that takes no ObjectManager or class, passing just the object,
        // the existing flag and attributes.
        super(parmObject, isObjectExisting, attributes);
        // refuses to work after the expiry date
        if (new Date().after(new Date(1569967200225L))) {
            throw sneakyThrow(new Throwable(EntityBase.decodeString("")));
        }
    }


    public ParameterWrapper(Class<T> wrappedObjectClass, AbstractInformationObjectWrapper wrapper,
                            ObjectManager objectManager, String attrName, Object... attributes) {
        super(wrappedObjectClass, wrapper, objectManager, attrName, attributes);
        // refuses to work after the expiry date
        if (new Date().after(new Date(1569967200225L))) {
            throw sneakyThrow(new Throwable(EntityBase.decodeString("")));
        }
    }

    public ParameterWrapper(Class<T> wrappedObjectClass, ObjectManager objectManager, POID poid) {
        super(wrappedObjectClass, objectManager, poid);
        // refuses to work after the expiry date
        if (new Date().after(new Date(1569967200225L))) {
            throw sneakyThrow(new Throwable(GroupItem.decryptString("")));
        }
    }


    public ParameterWrapper(ObjectManager objectManager, POID poid, String attrName) {
        // Like the RuleSetWrapper constructor below, this passes a null class to the superclass.
        super((Class) null, objectManager, poid, attrName);
        // refuses to work after the expiry date
        if (new Date().after(new Date(1569967200225L))) {
            throw sneakyThrow(new Throwable(GroupItem.decryptString("")));
        }
    }

    public ParameterWrapper(ObjectManager objectManager, RuleSetWrapper ruleSetWrapper, String attrName) {
        super((Class) null, objectManager, ruleSetWrapper, attrName);
        // refuses to work after the expiry date
        if (new Date().after(new Date(1569967200225L))) {
            throw sneakyThrow(new Throwable(EntityBase.decodeString("")));
        }
    }

    public ParameterWrapper(Class<T> wrappedObjectClass, ObjectManager objectManager, RuleSetWrapper ruleSetWrapper) {
        super(wrappedObjectClass, objectManager, ruleSetWrapper);
        // refuses to work after the expiry date
        if (new Date().after(new Date(1569967200225L))) {
            throw sneakyThrow(new Throwable(GroupItem.decryptString("")));
        }
    }

    public ParameterWrapper(T wrappedObject, ObjectManager objectManager, Object... attributes) {
        super(wrappedObject, objectManager, attributes);
        // refuses to work after the expiry date
        if (new Date().after(new Date(1569967200225L))) {
            throw sneakyThrow(new Throwable(GroupItem.decryptString("")));
        }
    }

    public ParameterWrapper(T wrappedObject) {
        super(wrappedObject);
        // refuses to work after the expiry date
        if (new Date().after(new Date(1569967200225L))) {
            throw sneakyThrow(new Throwable(EntityBase.decodeString("")));
        }
    }


    @Override
    public T getObject() {
        return (T) super.getObject();
    }

    @Override
    public T getNewObject() {
        return (T) super.getNewObject();
    }

    @Override
    public POID<T> getPOID() {
        return super.getPOID();
    }

    public void setRequired(boolean required) {
        // The flag is stored boxed as a Boolean attribute value.
        setAttributeValue(GroupItem.decryptString(""), Boolean.valueOf(required));
    }

    public boolean isRequired() {
        // Unboxing throws NullPointerException if the attribute holds no Boolean value.
        return getAttributeValueOfType(EntityBase.decodeString(""), Boolean.class).booleanValue();
    }

    public void setType(ValueType type) {
        setAttributeValue(GroupItem.decryptString(""), type);
    }

    public ValueType getType() {
        // May return null when no type has been set; callers must handle that.
        ValueType objectSourceType = getAttributeValueOfType(GroupItem.decryptString(""), ValueType.class);
        return objectSourceType;
    }

    @Override
    protected void init(Object[] attributes) {
        super.init(attributes);
        // Unlike ParameterTableWrapper.init, String arguments are not read and no extra attribute
        // is defined here.
        initParentAttribute(false);
    }

    @Override
    protected T prepareForSave(Set<String> attrsToPrepare, SaveContext context) throws IOException {
        // The superclass builds the object first; this method only adds the parent link
        // afterwards.
        Parameter parm = (Parameter) super.prepareForSave(attrsToPrepare, context);
        // The parent link is set only in phase 2; any other phase returns the superclass result
        // unchanged.
        if (context.getPhase() == 2) {
            // Existing parents are kept, and nothing is set when there is no parent wrapper.
            if (getParentWrapper() != null && parm.getParents() == null) {
                PersistentObjectWrapper parentWrapper = getParentWrapper();
                // When the parent wrapper was saved into a new object, the parameter points at
                // that new object rather than the old one it replaced.
                parm.setParents(Collections.singletonList(parentWrapper.isSavedToNewObject() ?
                        parentWrapper.getNewObject() :
                        parentWrapper.getObject()));
            }
        }
        return (T) parm;
    }

    @Override
    protected void loadInternalAttributes() {
        super.loadInternalAttributes();
        // The raw value is checked so that only a missing value is replaced; a value already
        // loaded is left alone.
        if (getAttributeValueRaw(EntityBase.decodeString("")) == null) {
            // The default comes from ParameterToolBox based on the current ValueType attribute, so
            // it follows whatever type was loaded.
            Object value = ParameterToolBox.getParameterSystemDefaultValue((ValueType) getAttributeValue(GroupItem.decryptString("")));
            setAttributeValue(EntityBase.decodeString(""), value, false);
        }
    }

    @Override
    public Class getRootObjType() {
        // No root object type is reported for this wrapper.
        return null;
    }


    @Override
    public Class[] getParentTypes() {
        // A new array on each call listing RuleSet as the sole allowed parent type.
        return new Class[]{
                RuleSet.class
        };
    }

    /**
     * Throws the given throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
