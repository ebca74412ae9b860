package org.bradetia.wrapper;

import java.beans.IntrospectionException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.ObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.ErmFactory;
import org.bradetia.binding.erm.Instance;
import org.bradetia.jeb.AttributeDescriptor;
import org.bradetia.jeb.AttributeExtractor;
import org.bradetia.jeb.EarlyBoundObject;
import org.bradetia.jeb.ObjectSet;
import org.bradetia.jeb.tgeb.EarlyBoundObjectTGEBImpl;
import org.bradetia.util.validation.ValidationType;

/**
 * Flattens object-valued attributes over their sub-objects. Before saving,
 * the flattened values held by the wrapper are re-combined into an object of
 * the attribute's type (recursively for object-valued inner attributes), which
 * is then assigned to the attribute, or null if no flattened values are present.
 *
 */
public class PersistentFlattenAttributeProcessor extends FlattenAttributeProcessor {

    private static final Logger log = Logger.getLogger(PersistentFlattenAttributeProcessor.class);

    public PersistentFlattenAttributeProcessor() {
        super();
    }

    @Override
    public void beforeSaving(ObjectWrapper wrapper, String attrName, SaveContext ctxt) {
        if (ctxt != null) {
            // While a save context is given, the wrapper is marked in refreshGuard for the whole
            // save, and a second save of the same wrapper on this thread during that time is
            // rejected.
            if (refreshGuard.get() == wrapper) {
                throw new IllegalStateException(
                        "trying to save wrapper " + wrapper + " persistently during on-going virtual attribute refresh");
            }
            refreshGuard.set(wrapper);
        }
        try {
            if (!(wrapper instanceof PersistentObjectWrapper)) {
                throw new IllegalArgumentException(
                        "this attribute processor requires a PersistentObjectWrapper to work with");
            }
            PersistentObjectWrapper pWrapper = (PersistentObjectWrapper) wrapper;
            Class attributeType = wrapper.getAttributeType(attrName);
            if (!ObjectInstance.class.isAssignableFrom(attributeType)) {
                throw new UnsupportedOperationException("cannot re-combine values of type " + attributeType.getName());
            }
            Map<String, AttributeDescriptor> attrInfoMap;
            try {
                attrInfoMap = AttributeExtractor.getAttributesViaBeanInfo(attributeType);
            } catch (IntrospectionException ex) {
                throw new IllegalStateException("cannot analyze type " + attributeType.getName(), ex);
            }
            POID newParentPOID = pWrapper.getPOID();
            // Derives the POID for the combined value from the parent, keeping its RCID and
            // version: a parent named "hull" with attribute "keel" gives "hull.keel".
            POID newPOID = new POID(pWrapper.getRCID(), attributeType,
                    newParentPOID.getName() + '.' + attrName, newParentPOID.getVersion());
            BoundObjectInstance attrValue = null;
            BoundObjectInstance oldAttributeValue = (BoundObjectInstance) pWrapper.getAttributeValue(attrName);
            // An uncommitted old value stored under a different POID is discarded and removed, so
            // the value is rebuilt under the new POID.
            if (oldAttributeValue != null && !oldAttributeValue.isCommitted() && !(oldAttributeValue.getPOID().equals(newPOID))) {
                ((EarlyBoundObject) oldAttributeValue).remove();
                oldAttributeValue = null;
            }
            // an already committed old value with the same POID as the new one cannot be saved again
            if (ctxt != null && oldAttributeValue != null && oldAttributeValue.isCommitted() && oldAttributeValue.getPOID().equals(newPOID)) {
                throw new IllegalStateException("trying to save flattened attributes to object with identical POID as previous version, which has already been committed - this means that the new version is incorrect or the old value has been committed by some other function");
            }
            // With a save context, the old value is never reused, and the object is looked up or
            // created afresh from the flattened values.
            if (ctxt != null) {
                oldAttributeValue = null;
            }
            if (oldAttributeValue == null) {
                // First pass with a null target only probes whether any flattened value exists, so
                // no object is created when none exist.
                boolean anyValuesPresent = processFlattenedAttrs(attrInfoMap, attrName, null, pWrapper);
                if (anyValuesPresent) {
                    ObjectSet objectSet = pWrapper.getObjectSet();
                    BoundObjectInstance matchingObject = objectSet.getRegistry().lookup(newPOID);
                    // A registry match is reused only if it has a real POID and belongs to this
                    // object set; otherwise a new object is created.
                    if (matchingObject != null && !(matchingObject.getPOID() instanceof EarlyBoundObjectTGEBImpl.ProxyPOID) && matchingObject.getObjectSet() == objectSet) {
                        if (matchingObject.isCommitted()) {
                            throw new IllegalStateException("cannot save " + newPOID + ": target object exists and is committed");
                        }
                        attrValue = matchingObject;
                    } else {
                        attrValue = ErmFactory.create(attributeType, objectSet, newPOID.getRCID(), newPOID.getName(), newPOID.getVersion());
                    }
                }
            }
            else {
                attrValue = oldAttributeValue;
            }
            if (attrValue != null) {
                if (log.isDebugEnabled()) {
                    log.debug("start processing attributes for " + attrName);
                }
                // Second pass writes the flattened values into the chosen object.
                processFlattenedAttrs(attrInfoMap, attrName, attrValue, pWrapper);
            }
            // A null attrValue is also assigned, which clears the attribute when no flattened
            // values are present.
            pWrapper.setAttributeValue(attrName, attrValue, true, ValidationType.noValidation);
        } finally {
            // Cleared only when it was set above, so a save without context leaves any outer guard
            // in place.
            if (ctxt != null) {
                refreshGuard.remove();
            }
        }
    }

    /**
     * Rools over all flattened attributes for a given attribute.
     *
     * @param attrInfoMap descriptors for all the attributes of the attribute's
     * type
     * @param attrName the flattened attribute
     * @param attrValue if this is non-null, it is used to save the attributes
     * of the attribute
     * @param pWrapper the object which is being wrapped that has an attribute
     * of name attrName
     */
    protected boolean processFlattenedAttrs(Map<String, AttributeDescriptor> attrInfoMap,
            String attrName, BoundObjectInstance attrValue, PersistentObjectWrapper pWrapper)
            throws IllegalStateException, IllegalArgumentException {
        // Object-valued attributes, excluding Instance types, are handled before the others so
        // that a probe can stop at the first one found.
        List<AttributeDescriptor> objValuedAttrDescs = new ArrayList<>();
        List<AttributeDescriptor> otherAttrDescs = new ArrayList<>();
        for (Map.Entry<String, AttributeDescriptor> attrInfo : attrInfoMap.entrySet()) {
            AttributeDescriptor attrDesc = attrInfo.getValue();
            if (attrDesc.isTransient(null)) { // transient attributes are not flattened
                continue;
            }
            Class attrType = attrDesc.getPropertyType();
            if (ObjectInstance.class.isAssignableFrom(attrType)
                    && !Instance.class.isAssignableFrom(attrType)) {
                objValuedAttrDescs.add(attrDesc);
            } else {
                otherAttrDescs.add(attrDesc);
            }
        }
        boolean valuesPresent = processAttrs(objValuedAttrDescs, attrName, pWrapper, attrValue);
        // In probe mode the result is already known, so the other attributes are not checked.
        if (valuesPresent && attrValue == null) {
            // if there is a non-null attribute value already, spare checking any
            // of the other ones
            return valuesPresent;
        }
        valuesPresent |= processAttrs(otherAttrDescs, attrName, pWrapper, attrValue);
        return valuesPresent;
    }

    private boolean processAttrs(List<AttributeDescriptor> attrInfos, String attrName,
            PersistentObjectWrapper pWrapper, BoundObjectInstance attrValue)
            throws IllegalStateException, IllegalArgumentException {
        boolean valuesPresent = false;

        for (AttributeDescriptor innerAttrDesc : attrInfos) {
            if (innerAttrDesc.isTransient(null)) { // transient attributes are not flattened
                continue;
            }

            String innerAttrName = innerAttrDesc.getName();
            String compositeName = getInternalName(attrName, innerAttrName);
            Class innerAttrType = innerAttrDesc.getPropertyType();
            // Attributes without a setter cannot be written back and do not count as present.
            if (innerAttrDesc.getWriteMethod() == null) {
                continue;
            }
            Object innerAttrValue;
            try {
                innerAttrValue = pWrapper.getAttributeValueRaw(compositeName);
            } catch (IllegalArgumentException ex) {
                // this attribute does not exist, hence it has no flattened values
                continue;
            }
            boolean innerValuesPresent = false;
            Map<String, AttributeDescriptor> innerAttrInfoMap = null;
            // Object-valued inner attributes have no flat value of their own; their presence is
            // the presence of any flattened child, found by a recursive probe.
            if (ObjectInstance.class.isAssignableFrom(innerAttrType)
                    && !Instance.class.isAssignableFrom(innerAttrType)) {
                try {
                    innerAttrInfoMap = AttributeExtractor.getAttributesViaBeanInfo(innerAttrType);
                } catch (IntrospectionException ex) {
                    throw new IllegalStateException("cannot analyze type " + innerAttrType.getName(), ex);
                }
                // recursively determine whether the inner attr or any of its children
                // have flattened values
                innerValuesPresent = processFlattenedAttrs(innerAttrInfoMap, compositeName, null, pWrapper);
                // if the inner attr or any of its children have flattened values,
                // we need to create an object at present to hold
                // the value of that attribute and the values of its children 
                valuesPresent |= innerValuesPresent;
            } else {
                // For plain attributes a non-null raw value counts as present; a null value is
                // still written below and clears the inner attribute.
                valuesPresent |= innerAttrValue != null;
            }
            if (attrValue != null) {
                boolean innerValueCreated = false;
                if (innerValuesPresent) {
                    // create the inner object, save its attributes, and
                    // assign the new object to the corresponding attribute
                    innerAttrValue = ErmFactory.create(innerAttrType, pWrapper.getObjectSet(), attrValue.getPOID().getRCID(),
                            attrValue.getPOID().getName() + '.' + innerAttrName, attrValue.getPOID().getVersion());
                    processFlattenedAttrs(innerAttrInfoMap, compositeName, (BoundObjectInstance) innerAttrValue, pWrapper);
                    innerValueCreated = true;
                }
                try {
                    if (log.isDebugEnabled()) {
                        log.debug("processing attribute " + compositeName + " (" + innerAttrDesc.getPropertyType().getName() + ")");
                    }
                    innerAttrDesc.getWriteMethod().invoke(attrValue, innerAttrValue);
                } catch (NullPointerException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
                    throw new IllegalStateException("could not assign new value of INNER attribute " + innerAttrName + " of attribute " + attrName, ex);
                }
                // A created object assigned to a virtual inner attribute is removed after the
                // assignment.
                if (innerValueCreated && innerAttrValue != null && innerAttrDesc.isVirtual(attrValue)) {
                    ((EarlyBoundObject) innerAttrValue).remove();
                }
            } else if (valuesPresent) {
                // we do not need to check other flattened attrs of the attribute
                break;
            }
        }
        return valuesPresent;
    }

}
