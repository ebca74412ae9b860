/*
 * Exposes the bean properties of an object-valued attribute as separate composite attributes of
 * the same wrapper, named "#outer.inner". afterLoading seeds a stack of visited type names and
 * hands off to flattenAttributesOf, which reads each non-transient inner property from the outer
 * value by reflection, defines or updates its composite attribute and recurses into nested object
 * types. getInternalName and getExternalName convert between outer and composite names.
 * refreshVirtual, guarded per thread against re-entry, looks for read-only or virtual sister
 * attributes and then delegates to beforeSaving, which in this class always throws.
 */
package org.bradetia.wrapper;

import java.beans.IntrospectionException;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.Stack;

import org.apache.log4j.Logger;
import org.bradetia.binding.ObjectInstance;
import org.bradetia.binding.erm.Instance;
import org.bradetia.component.toolbox.ToolBoxNoMethodException;
import org.bradetia.jeb.AttributeDescriptor;
import org.bradetia.jeb.AttributeExtractor;
import org.bradetia.util.StringHelper;
import org.bradetia.util.validation.ValidationType;

/*
    Wrapper supporting the "flattening" of attributes.
    This implements a simple form of attribute value sharing: the value of
    a flattened attribute is obtained directly from the value of flattened attribute.

*/

public class FlattenAttributeProcessor extends AttributeProcessor {


    private static final Logger log=Logger.getLogger(FlattenAttributeProcessor.class);

    @Override
    boolean isInverse() { return false; }

    @Override
    boolean isShared() { return false; }

    /**
     * This registers all flattened inner attributes of the given attribute. It uses the raw value of the outer
     * attribute, under the assumption that this invocation concerns a react to a change occurred in the global attribute
     * (or -- before saving -- as a copy to the database).
     *
     * @param internalAttrName
     */
    @Override
    public void afterLoading(ObjectWrapper objectWrapper, String internalAttrName, Class attributeType, boolean updatingAction) {

        // The type comes from the wrapper's own declaration of the attribute; the attributeType
        // parameter is not consulted here.
        Class attributeClass = objectWrapper.getAttributeType(internalAttrName);
        
        Stack<String> visitedTypesStack = new Stack<>();
        // Seeding the stack with the root type means a nested property of that same type gets its
        // composite attribute but is not expanded again.
        visitedTypesStack.push(attributeClass.getName());
        flattenAttributesOf(objectWrapper, internalAttrName, attributeClass, updatingAction, visitedTypesStack);
    }

    /* for the given attribute, access/extract the values of all sub-attributes using intropection and attaches
     * the created values to the given wrapper.
     * Only flattened attributes are processed; their name have the form "#outerName.innerAttributeName";
     * "outerName" is both the attribute name of the object being wrapped AND typically the name of a
     * method returning the given attribute.
     */
    private void flattenAttributesOf(ObjectWrapper objectWrapper, String internalAttrName, Class attributeType, boolean updatingAction, Stack<String> visitedAttributes) {

        if (ObjectInstance.class.isAssignableFrom(attributeType)) {

            Map<String, AttributeDescriptor> attrInfoMap;

            try {
                attrInfoMap = AttributeExtractor.getAttributesViaBeanInfo(attributeType);
            } catch (IntrospectionException ex) {
                throw new IllegalStateException("cannot analyze type " + attributeType.getName(), ex);
            }

            Object attrValue = objectWrapper.getAttributeValueRaw(internalAttrName); // null if not yet set (for pure virtual "#" attributes)
            
            for (Map.Entry<String,AttributeDescriptor> attrInfo : attrInfoMap.entrySet()) {
                AttributeDescriptor innerAttrDesc = attrInfo.getValue();

                // Transient properties get no composite attribute at all and are not recursed
                // into.
                if (innerAttrDesc.isTransient(null))
                    continue;

                String innerAttrName = attrInfo.getKey();
                // For internalAttrName "customer" and inner "address" this is "#customer.address";
                // one level deeper, "#customer.address" plus "city" gives
                // "#customer.address.city".
                String compositeName = getInternalName(internalAttrName, innerAttrName);

                Class innerAttrType = innerAttrDesc.getPropertyType();
                
                Object innerAttrValue =null;
                // With no outer value yet, every inner value stays null, but the composite
                // attributes are still defined or updated below.
                if (attrValue != null) {
                    try {
                        innerAttrValue = innerAttrDesc.getReadMethod().invoke(attrValue);
                    } catch (InvocationTargetException ex) {
                        // this may fail for computed attributes, in which case we leave it empty
                        if (log.isDebugEnabled()) {
                            // Both branches log at warn level, but only when debug is enabled; at
                            // trace level the exception and its stack trace are included.
                            if (log.isTraceEnabled()) {
                                log.warn("loading value of INNER attribute " + innerAttrName + " of type " + attributeType.getSimpleName() + " is not supported", ex);
                            }
                            else {
                                log.warn("loading value of INNER attribute " + innerAttrName + " of type " + attributeType.getSimpleName() + " is not supported (hint: check if matching toolbox method exists)");
                            }
                        }

                        // a ToolBoxNoMethodException thrown by a virtual attribute is suppressed
                        if (!(ex.getCause() instanceof ToolBoxNoMethodException)) {
                            throw new IllegalStateException("could not retrieve value of INNER attribute " + innerAttrName + " of attribute " + internalAttrName, ex);
                        }
                        innerAttrValue = null;
                    } catch (IllegalAccessException | IllegalArgumentException ex) {
                            throw new IllegalStateException("could not retrieve value of INNER attribute " + innerAttrName + " of attribute " + internalAttrName, ex);
                    }
                }

                // Composite attributes that already exist, or all of them when updatingAction is
                // set, are overwritten without validation; otherwise this first load defines them
                // with the property's declared type.
                if (updatingAction || objectWrapper.isDefined(compositeName)) {
                    objectWrapper.setAttributeValue(compositeName, innerAttrValue, false, ValidationType.noValidation);
                    // The event carries the inner property name, not the composite name.
                    objectWrapper.sendAttributeChangedEvent(innerAttrName, null, ValidationType.noValidation);
                }
                else {
                    objectWrapper.defineAttribute(compositeName, 
                            innerAttrDesc.getPropertyType(), innerAttrValue);
                }

                String attrKey = innerAttrType.getName();
                // Recursion happens only for object types that are not Instance subtypes and are
                // not already on the current path; for A holding b of type B holding a of type A,
                // "#x.b.a" is defined but not expanded.
                if (! visitedAttributes.contains(attrKey) 
                        && ObjectInstance.class.isAssignableFrom(innerAttrType)
                        && !Instance.class.isAssignableFrom(innerAttrType)) {

                    // The stack holds just the current path: popping in finally lets two sibling
                    // properties of the same type each be expanded, and keeps the stack balanced
                    // if the nested call throws.
                    visitedAttributes.push(attrKey);
                    // The nested call reads its outer value back through
                    // getAttributeValueRaw(compositeName), so it depends on the set or define step
                    // above having run first.
                    try {
                        // we do probably not need to force probe this type, since the sub-wrapper-children
                        // are generated from the objects internal cache anyhow
                        flattenAttributesOf(objectWrapper, compositeName, innerAttrType, updatingAction, visitedAttributes);
                    }
                    finally {
                        visitedAttributes.pop();
                    }
                }
            }
        }
        else {
            throw new UnsupportedOperationException("cannot flatten values of type " + attributeType.getName() );
        }
    } 

   @Override
   public void remove(ObjectWrapper objectWrapper, String internalAttrName) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

   @Override
    public void setObjectEventBroker(ObjectWrapper wrappedObject, String internalAttrName, ObjectEventBroker arg) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

   /**
    * Holds, per thread, the wrapper whose sister attributes are being refreshed, so refresh calls
    * on that same wrapper triggered during that work return at once.
    */
   static final ThreadLocal<ObjectWrapper> refreshGuard = new ThreadLocal<ObjectWrapper>();

   @Override
    public void refreshVirtual(ObjectWrapper wrappedObject, String internalAttrName) {
       // Compared by identity; a refresh of a different wrapper on the same thread still proceeds.
       if (refreshGuard.get() == wrappedObject )
           return;

       // Only composite names such as "#customer.name" are refreshed; plain names and "#" names
       // without a dot are ignored.
       if (internalAttrName.startsWith("#") && internalAttrName.contains(".")) {
           refreshGuard.set(wrappedObject);
           try {
                refreshOtherAttributes(wrappedObject, internalAttrName);
           }
           finally {
               // Cleared in finally so an exception does not leave the guard set and silence later
               // refreshes of this wrapper on the thread.
               refreshGuard.remove();
           }
       }
    }

   @Override
    public void beforeSaving(ObjectWrapper objectWrapper, String externalAttrName, SaveContext saveContext) {
       // Always throws here, so the refresh in refreshOtherAttributes completes only when it finds
       // no read-only or virtual sister attribute, or when a subclass overrides this method.
       throw new UnsupportedOperationException("pre-processing for saving is not available. " +
               "Use specialization of FlattenAttributeProcessor that understands how to save this wrapper");
   }


    @Override
    String getExternalName(String internalAttributeName) {

        String externalAttrName = null;
        // "#customer.name" gives "customer", "#a.b.c" gives "a" because the first dot is used,
        // "#customer" without a dot gives null, and "customer" is rejected.
        if (internalAttributeName.startsWith("#")) {
            int indexOfDot = internalAttributeName.indexOf('.');
            if (indexOfDot > -1) {
                externalAttrName = internalAttributeName.substring(1, indexOfDot);
            }
            return externalAttrName;
        }
        else {
            throw new IllegalArgumentException("attribute name " + internalAttributeName + " is not an internal attribute ");
        }

    }

    @Override
    String getInternalName(String externalAttributeName,  Object... additionalInfo) throws IllegalArgumentException {

        // "#customer" alone is rejected, while a composite such as "#customer.address" is accepted
        // so that nested names can be built.
        if (externalAttributeName.startsWith("#") && !externalAttributeName.contains(".")) {
            throw new IllegalArgumentException("attribute name " + externalAttributeName + " is an internal attribute which cannot associated with a flattened inner attribute");
        }

        String innerAttrName=null;

        // The inner name is the toString() of the first extra argument; a missing, null or empty
        // value is rejected below.
        if (additionalInfo != null && additionalInfo.length > 0 && additionalInfo[0] != null) {
            innerAttrName = additionalInfo[0].toString();
        }

        if (StringHelper.isNullOrEmpty(innerAttrName)) {
            throw new IllegalArgumentException("cannot determine matching internal attribute name for "  + externalAttributeName + " without additional sub-attr information");
        }

        // Adds "#" only when missing: ("customer", "name") gives "#customer.name", and
        // ("#customer.address", "city") gives "#customer.address.city".
        String prefix = externalAttributeName.startsWith("#") ? "" : "#";
        return prefix + externalAttributeName + "." + innerAttrName;
        
    }

    private void refreshOtherAttributes(ObjectWrapper objectWrapper, String internalAttrName) {
        // Takes the text between "#" and the first dot, so "#customer.name" gives "customer".
        String owningAttrName = internalAttrName.substring(1, internalAttrName.indexOf('.'));
        Class attributeType = objectWrapper.getAttributeType(owningAttrName);
        if (! ObjectInstance.class.isAssignableFrom(attributeType)) {
            return;
        }

            Map<String, AttributeDescriptor> attrInfoMap;

        try {
            attrInfoMap = AttributeExtractor.getAttributesViaBeanInfo(attributeType);
        } catch (IntrospectionException ex) {
            throw new IllegalStateException("cannot analyze type " + attributeType.getName(), ex);
        }

            boolean hasReadOnlyOrVirtualAttrs = false;

        for (Map.Entry<String,AttributeDescriptor> attrInfo : attrInfoMap.entrySet()) {
            String innerAttrName = attrInfo.getKey();
            String compositeName = getInternalName(owningAttrName, innerAttrName);
            // Skips the attribute that triggered the refresh; this matches only one-level names,
            // since compositeName always has the form "#owner.inner".
            if (compositeName.equals(internalAttrName))
                continue;

            AttributeDescriptor innerAttrDesc = attrInfo.getValue();
                    // Whether a property is virtual is judged against the current raw owning
                    // object, cast to ObjectInstance.
                    if (innerAttrDesc.isReadOnly() || innerAttrDesc.isVirtual((ObjectInstance)objectWrapper.getAttributeValueRaw(owningAttrName))) {
                hasReadOnlyOrVirtualAttrs = true;
                // One read-only or virtual sister is enough to trigger the update, so the scan
                // stops there.
                break;
            }
        }

        if (hasReadOnlyOrVirtualAttrs) {
            if (log.isDebugEnabled()) {
               log.debug("update sister attributes of " + internalAttrName + " in object of class " + attributeType.getName());
            }
            // this is the same logic used before saving, which copies the values of all (inner) attributes to the object
                    this.beforeSaving(objectWrapper, owningAttrName, null);
        }
    }
}
