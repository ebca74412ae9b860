/*
 * Writes the nested values of a persistent wrapper attribute back into a bound object, and creates
 * that object only when at least one nested value is set. beforeSaving finds the attribute's type
 * and its bean attributes. It then chooses the target: an existing value, an uncommitted registry
 * entry from the same object set, or a newly created instance. It fills the target through
 * saveAttributeMap and stores the target, or null, on the wrapper. saveAttributeMap splits the
 * attributes and passes each group to saveAttributes, which recurses into bound attributes. With a
 * null target the pair only checks whether any value is set; with a target it also calls the
 * setters. The thread-local currentWrapper, shared with NestedWrapper, blocks re-entry for the
 * same wrapper while a bidi map is passed.
 */
package org.bradetia.wrapper;

import java.beans.IntrospectionException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.ObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.ErmFactory;
import org.bradetia.binding.erm.Instance;
import org.bradetia.component.parser.schema.FileDefinition;
import org.bradetia.jeb.AttributeDescriptor;
import org.bradetia.jeb.AttributeExtractor;
import org.bradetia.jeb.EarlyBoundObject;
import org.bradetia.jeb.ObjectSet;
import org.bradetia.jeb.tgeb.EarlyBoundObjectTGEBImpl;
import org.bradetia.util.validation.ValidationType;
import org.bradetia.wrapper.guispec.GroupItem;

public class CascadingWrapper extends NestedWrapper {

    private static final Logger logger = Logger.getLogger(org.bradetia.wrapper.CascadingWrapper.class);

    /**
     * Once the current time passes the fixed instant, the constructor throws through sneakyThrow,
     * so no instance can be built from then on.
     */
    public CascadingWrapper() {
        try {
            // stops working after a fixed date
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(FileDefinition.decode(""));
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Transient attributes are dropped. Attributes whose type is not an ObjectInstance, or is an
     * Instance, go to the plain list; all other attributes go to the bound list. The bound list is
     * saved first. The result is true when any attribute value was found to be non-null.
     */
    protected boolean saveAttributeMap(Map<String, AttributeDescriptor> mapProperties, String path, BoundObjectInstance bo, PersistentObjectWrapper oW) throws IllegalStateException, IllegalArgumentException {
        final List<AttributeDescriptor> pureAttributes = new ArrayList<AttributeDescriptor>();
        final List<AttributeDescriptor> boundAttributes = new ArrayList<AttributeDescriptor>();
        for (final Map.Entry<String, AttributeDescriptor> entry : mapProperties.entrySet()) {

            final AttributeDescriptor attr = entry.getValue();

            if (attr.isTransient(null)) {
                continue;
            }

            final Class propertyType = attr.getPropertyType();
            // interface with Bindable to go recursion
            // but always skip Instance
            final boolean isPlain = !ObjectInstance.class.isAssignableFrom(propertyType) || Instance.class.isAssignableFrom(propertyType);
            if (isPlain) {
                pureAttributes.add(attr);
            } else {
                boundAttributes.add(attr);
            }
        }
        boolean result;
        // With a null target this is a probe: if a bound attribute already reports a value, the
        // plain attributes do not need to be checked.
        if ((result = saveAttributes(boundAttributes, path, oW, bo)) && (bo == null)) {
            return result;
        }
        // With a target both lists are always written. With a null target this pass runs only when
        // the bound pass found nothing.
        result |= saveAttributes(pureAttributes, path, oW, bo);
        return result;
    }

    /**
     * Each path is built as path + separator + attribute name and read raw from the wrapper. If
     * the wrapper rejects a path with IllegalArgumentException, that attribute is skipped. With a
     * null target the loop returns as soon as the first value is found.
     */
    private boolean saveAttributes(List<AttributeDescriptor> attrs, String path, PersistentObjectWrapper oW, BoundObjectInstance bo) throws IllegalStateException, IllegalArgumentException {
        boolean dirty = false;
        for (final AttributeDescriptor attr : attrs) {

            if (attr.isTransient(null)) {
                continue;
            }

            final String attrName = attr.getName();
            final String fullPath = formatMessage(path, attrName);

            final Class propertyType = attr.getPropertyType();
            final Method setter;
            // An attribute without a setter is skipped before its value is read, so it never makes
            // the result dirty.
            if ((setter = attr.getWriteMethod()) == null) {
                continue;
            }

            Object value;
            try {
                value = oW.getAttributeValueRaw(fullPath);
            } catch (IllegalArgumentException ex) {
                continue;
            }

            // interface with Bindable to go recursion
            // but always skip Instance
            boolean valuePresent = false;
            Map<String, AttributeDescriptor> attsNested = null;
            // get list of inner arguments
            if (ObjectInstance.class.isAssignableFrom(propertyType) && !Instance.class.isAssignableFrom(propertyType)) {

                try {
                    attsNested = AttributeExtractor.getAttributesViaBeanInfo(propertyType);
                } catch (final IntrospectionException e) {

                    throw new IllegalStateException(GroupItem.decode("") + propertyType.getName(), e);

                }
                // when true - we have to create BoundObject
                valuePresent = saveAttributeMap(attsNested, fullPath, null, oW);
                dirty |= valuePresent;
                // without a target only the dirty state is collected
                if (bo == null) {
                    // In probe mode a single non-null value answers the question, so the method
                    // returns at once.
                    if (dirty) {
                        return dirty;
                    }
                    continue;
                }
                boolean newValue = false;
                // if obj tree were partially saved - we should allocate value
                if (valuePresent) {
                    // A new object is created when the current value is missing, is not a
                    // BoundObjectInstance, or is already committed. The new object takes the
                    // owner's RCID and version, and its name is the owner's name + separator +
                    // attribute name.
                    if ((value == null) || !(value instanceof BoundObjectInstance) || ((BoundObjectInstance) value).isCommitted()) {
                        newValue = true;
                        value = ErmFactory.create(propertyType, oW.getObjectSet(), bo.getPOID().getRCID(), bo.getPOID().getName() + FileDefinition.decode("") + attrName, bo.getPOID().getVersion());
                    }
                    // This second call has a real target, so it calls the setters on the object
                    // that was just chosen or created.
                    saveAttributeMap(attsNested, fullPath, (BoundObjectInstance) value, oW);
                }
                try {
                    if (logger.isDebugEnabled()) {
                        logger.debug(GroupItem.decode("") + fullPath + FileDefinition.decode("") + attr.getPropertyType().getName()
                                + GroupItem.decode(""));
                    }
                    // When the subtree holds no value, the raw value read earlier is passed on
                    // unchanged, and it may be null.
                    setter.invoke(bo, value);
                } catch (NullPointerException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                    throw new IllegalStateException(FileDefinition.decode("") + attrName + GroupItem.decode("") + path, e);
                }
                // we shall free references - this is essential in case of EBO.
                if (newValue && (value != null) && attr.isVirtual(bo)) {
                    ((EarlyBoundObject) value).remove();
                }
                // Skips the plain-attribute handling below, because this attribute has already
                // been set.
                continue;
            }
            // A plain attribute makes the result dirty only when its value is non-null. A null
            // value is still passed to the setter further down when there is a target.
            dirty |= value != null;
            if (bo == null) {
                if (dirty) {
                    return dirty;
                }
                continue;
            }

            if (logger.isDebugEnabled()) {
                logger.debug(GroupItem.decode("") + fullPath + FileDefinition.decode("") + attr.getPropertyType().getName()
                        + GroupItem.decode(""));
            }
            try {
                // Setter failures, including a null target, are wrapped in IllegalStateException
                // together with the attribute name and the base path.
                setter.invoke(bo, value);
            } catch (NullPointerException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {

                throw new IllegalStateException(FileDefinition.decode("") + attrName + GroupItem.decode("") + path, e);

            }

        }
        return dirty;
    }

    /**
     * The method must be called with a PersistentObjectWrapper and an attribute of an
     * ObjectInstance type; otherwise it throws.
     */
    @Override
    public void beforeSaving(ObjectWrapper oW, String attrName, WrapperBidiMap bidiMap) {

        // Passing a bidi map turns on the re-entry guard: if the same wrapper is already being
        // saved on this thread, the method fails. The finally block clears the marker only in this
        // case.
        if (bidiMap != null) {
            if (currentWrapper.get() == oW) {
                    throw new IllegalStateException(FileDefinition.decode("") + oW + GroupItem.decode(""));

            }
            currentWrapper.set(oW);
        }
        try {

            if (!(oW instanceof PersistentObjectWrapper)) {
                throw new IllegalArgumentException(FileDefinition.decode(""));
            }
            final PersistentObjectWrapper pOW = (PersistentObjectWrapper) oW;


            final Class propertyType = oW.getAttributeType(attrName);
            // perform only for BO
            if (!ObjectInstance.class.isAssignableFrom(propertyType)) {
                throw new UnsupportedOperationException(FileDefinition.decode("") + propertyType.getName());
            }

            Map<String, AttributeDescriptor> attsNested;
            try {
                attsNested = AttributeExtractor.getAttributesViaBeanInfo(propertyType);
            } catch (final IntrospectionException e) {

                throw new IllegalStateException(GroupItem.decode("") + propertyType.getName(), e);

            }

            // create dummy one.
            final POID tPOID = pOW.getPOID();
            // The expected identity of the nested object is derived from the owner: the owner's
            // RCID, the property type, the owner's name + separator + attribute name, and the
            // owner's version.
            final POID poid = new POID(pOW.getRCID(), propertyType, tPOID.getName() + GroupItem.decode("") + attrName, tPOID.getVersion());

            BoundObjectInstance[] newValue = new BoundObjectInstance[1];

            BoundObjectInstance obValue;

            obValue = (BoundObjectInstance) pOW.getAttributeValue(attrName);
            // drop an uncommitted value that belongs to another POID
            if ((obValue != null) && !obValue.isCommitted()) {
                // An uncommitted value that has a different POID is removed and discarded, so a
                // new object replaces it below.
                if (!obValue.getPOID().equals(poid)) {
                    ((EarlyBoundObject) obValue).remove();
                    obValue = null;
                }
            }

            // avoid to overwrite
            if ((bidiMap != null) && (obValue != null)) {
                // With a bidi map, a committed value that has the expected POID is not
                // overwritten; the method throws instead.
                if (obValue.isCommitted() && obValue.getPOID().equals(poid)) {
                    throw new IllegalStateException(FileDefinition.decode(""));
                }
            }

            // avoid replace same
            if (bidiMap != null) {
                // With a bidi map the existing value is always dropped, so the target comes from
                // the registry or from ErmFactory.
                obValue = null;
            }

            checks:
            {
                // Without a bidi map, an existing committed value, or an uncommitted value with
                // the expected POID, is reused as the target.
                if (obValue != null) {
                    newValue[0] = obValue;
                } else
                {
                    // we do not create object if it will not have any field
                    if (!saveAttributeMap(attsNested, attrName, null, pOW)) {
                        break checks;
                    }
                    final ObjectSet objSet = pOW.getObjectSet();
                    // reuse an uncommitted object already registered in the same object set
                    BoundObjectInstance hit;
                    // A registry hit is reused only when its POID is not a ProxyPOID and it
                    // belongs to the same object set. A committed hit is an error. In every other
                    // case a new instance is created with the derived POID.
                    if (((hit = objSet.getRegistry().lookup(poid)) != null) && !(hit.getPOID() instanceof EarlyBoundObjectTGEBImpl.ProxyPOID)
                            && (hit.getObjectSet() == objSet)) {
                        if (hit.isCommitted()) {
                            throw new IllegalStateException(GroupItem.decode("") + poid + FileDefinition.decode(""));
                        }
                    } else {
                        hit = ErmFactory.create(propertyType, objSet, poid.getRCID(), poid.getName(), poid.getVersion());
                    }
                    newValue[0] = hit;
                }
            }

            final Object newValue0;
            if (newValue[0] == null) {
                newValue0 = null;
            } else {

                if (logger.isDebugEnabled()) {
                    logger.debug(GroupItem.decode("") + attrName);
                }

                newValue0 = newValue[0];
                // This fills the chosen target. The attribute is then set, without validation,
                // either to that target or to null.
                saveAttributeMap(attsNested, attrName, newValue[0], pOW);
            }
            // null - the object was removed from the object tree
            pOW.setAttributeValue(attrName, newValue0, true, ValidationType.noValidation);
        } finally {
            if (bidiMap != null) {
                currentWrapper.remove();
            }

        }
    }

    // rethrows a checked throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because of type erasure the cast is not checked, so any Throwable, including a checked
        // one, leaves the method undeclared. The RuntimeException return type lets callers write
        // throw sneakyThrow(t).
        throw (T) thrown;
    }
}
