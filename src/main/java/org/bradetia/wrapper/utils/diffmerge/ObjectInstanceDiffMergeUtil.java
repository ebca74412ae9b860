/*
 * Reads, writes and lists attributes of object instances during a merge, and treats a
 * BoundObjectInstance and a PersistentObjectWrapper differently: the first is reached through
 * reflection on its bean accessors, the second through its named-attribute API.
 * applyMergePlanEntry turns one MergePlanEntry into a value and writes it to the target. That
 * value is side A, side B, or a union of two collections. An optional POID set passed down by the
 * merger limits which B-only elements join that union. Any other kind of instance is rejected with
 * IllegalArgumentException.
 */
package org.bradetia.wrapper.utils.diffmerge;

import java.beans.IntrospectionException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.ObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.component.common.text.decoding.TextDecoder;
import org.bradetia.component.strings.StringDecoder;
import org.bradetia.jeb.AttributeDescriptor;
import org.bradetia.jeb.AttributeExtractor;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.StringHelper;
import org.bradetia.util.diffmerge.MergePlanEntry;
import org.bradetia.wrapper.ObjectWrapper;
import org.bradetia.wrapper.PersistentObjectWrapper;

public class ObjectInstanceDiffMergeUtil {


    private static final Logger logger = Logger.getLogger(ObjectInstanceDiffMergeUtil.class);





    /**
     * Tells whether a merge candidate belongs to the allowed POID set. A null value, a null or
     * empty set, or a value that is neither a POID nor an ObjectInstance all give false. Both POID
     * cases look up maskVKey() of the key, so the set must hold keys in that masked form for any
     * match.
     */
    private static boolean containsPoidKey(Set<POID> poids,Object value) {
        if (null == value) {
            return false;
        }
        if (CollectionsHelper.isNullOrEmpty(poids)) {
            return false;
        }
        if (value instanceof POID) {
            // compare by the masked key
            return poids.contains(((POID) value).maskVKey());
        }
        if (value instanceof ObjectInstance) {
            return poids.contains(((ObjectInstance) value).getPOID().maskVKey());
        }
        return false;
    }

    /**
     * get a simple value from a ObjectInstance
     */
    public static Object getValue(ObjectInstance o, String propertyName) {
        if (o instanceof BoundObjectInstance) {
            try {
                // Reads the value by property name through reflection. Any of the four reflection
                // failures is logged at debug level and turned into a null result, so a caller
                // cannot tell a failed read from a null attribute.
                Object result= AttributeExtractor.extractValue(propertyName, Object.class, o,o.getClass() );
                return result;
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | ClassNotFoundException e) {
                if (logger.isDebugEnabled()) {
                    logger.debug(StringDecoder.decode("") + propertyName + TextDecoder.decode("") + o);
                }
                return null;
            }
        }
        if (o instanceof PersistentObjectWrapper) {
            PersistentObjectWrapper box = (PersistentObjectWrapper) o;
            // Unlike the bound branch, a wrapper that does not define the property ends in an
            // IllegalArgumentException carrying its POID rather than returning null.
            if (box.isDefined(propertyName)) {
                return box.getAttributeValue(propertyName);
            }
            if (!propertyName.startsWith("")) {
                if (box.isDefined("" + propertyName)) {
                    return box.getAttributeValue("" + propertyName);
                }
            }
            throw new IllegalArgumentException(StringDecoder.decode("") + propertyName + TextDecoder.decode("") + box.getPOID());
        } else {
            throw new IllegalArgumentException(StringDecoder.decode("") + o.getClass());
        }
    }

    /**
     * apply a single instruction to a target object instance
     */

    static void applyMergePlanEntry(ObjectInstance target, MergePlanEntry mergePlanEntry,Set<POID> poids ) {

        // Stays null if the operation matches none of the three cases, and in that case null is
        // written to the target attribute.
        Object newValue = null;
        switch (mergePlanEntry.getOperation()) {
            case USE_A:
                newValue = mergePlanEntry.getValueA();
                break;
            case USE_B:
                newValue = mergePlanEntry.getValueB();
                break;
            case MERGE:
                // MERGE is handled only for collection-typed attributes; any other type throws
                // IllegalStateException before the target is touched.
                if (Collection.class.isAssignableFrom(mergePlanEntry.getValueType())) {
                    // Builds a union: all of A in its order, then each B element that A does not
                    // contain. For example, A = [x, y] and B = [y, z] give [x, y, z]. Duplicates
                    // within B itself are kept. When a POID set is given, B-only elements outside
                    // it are dropped, but every A element is always kept.
                    List noDuplicates = new ArrayList();
                    Collection valueA = (Collection) (mergePlanEntry.getValueA());
                    if (CollectionsHelper.isNotEmpty(valueA)) {
                        noDuplicates.addAll(valueA);
                    } else {
                        // An empty placeholder lets the contains check below run when A is null or
                        // empty, so the result is then B alone, filtered by the POID set.
                        valueA = new ArrayList();
                    }
                    Collection valueB = (Collection) (mergePlanEntry.getValueB());
                    if (CollectionsHelper.isNotEmpty(valueB)) {
                        for (Object o : valueB) {
                            if (!valueA.contains(o)) {
                                // use poids (if not null) to exclude any objects that are not in there
                                if (null == poids || containsPoidKey(poids,o)) {
                                    noDuplicates.add(o);
                                }
                            }
                        }
                    }
                    newValue = noDuplicates;
                } else {
                    throw new IllegalStateException(TextDecoder.decode("") + mergePlanEntry.getValueType());
                }
        }
        if (target instanceof BoundObjectInstance) {
            Method m;
            try {
                // Finds the setter by a fixed prefix plus the entry id with its first letter
                // upper-cased, taking exactly the entry's value type as its parameter. A setter
                // declared for a supertype or subtype of that type does not match; it raises
                // NoSuchMethodException, which is rethrown as IllegalArgumentException.
                m = target.getClass().getMethod(StringDecoder.decode("") + StringHelper.toFirstCharUpperCase(mergePlanEntry.getId()), mergePlanEntry.getValueType());
                m.invoke(target, newValue);
            } catch (NoSuchMethodException | SecurityException | IllegalAccessException | InvocationTargetException e) {
                throw new IllegalArgumentException(TextDecoder.decode("") + mergePlanEntry.getId() + StringDecoder.decode("") + target, e);
            }
        } else if (target instanceof PersistentObjectWrapper) {
            PersistentObjectWrapper box = (PersistentObjectWrapper) target;
            // Writes only to attributes the wrapper defines; an unknown id throws
            // IllegalArgumentException carrying the wrapper's POID.
            if (box.isDefined(mergePlanEntry.getId())) {
                box.setAttributeValue(mergePlanEntry.getId(), newValue);
            } else if (!mergePlanEntry.getId().startsWith("") && box.isDefined("" + mergePlanEntry.getId())) {
                box.setAttributeValue("" + mergePlanEntry.getId(), newValue);
            } else {
                throw new IllegalArgumentException(TextDecoder.decode("") + mergePlanEntry.getId() + StringDecoder.decode("") + box.getPOID());
            }
        } else {
            throw new IllegalArgumentException(TextDecoder.decode("") + target.getClass());
        }
    }


    /**
     * Lists the attribute names a merge may write. For bound instances these are only the bean
     * properties that have a write method, so read-only properties are left out. For other
     * ObjectWrapper instances it returns whatever listNonPrivateAttributeNames gives.
     */
    public static Set<String> extractAttributes(ObjectInstance objectInstance) {
        if (objectInstance instanceof BoundObjectInstance) {
            Set<String> attributes = new HashSet<>();

            Map<String, AttributeDescriptor> descr = null;
            try {
                descr = AttributeExtractor.getAttributesViaBeanInfo(objectInstance.getClass());
            } catch (IntrospectionException e) {
                logger.debug(StringDecoder.decode("") + objectInstance);
            }
            if (null != descr) {
                for (Map.Entry<String, AttributeDescriptor> stringAttributeDescriptorEntry : descr.entrySet()) {
                    if (null != (stringAttributeDescriptorEntry.getValue().getWriteMethod())) {
                        attributes.add(stringAttributeDescriptorEntry.getKey());
                    }
                }
            }
            return attributes;
        }
        if (objectInstance instanceof ObjectWrapper) {
            return ((ObjectWrapper) objectInstance).listNonPrivateAttributeNames();
        }
        throw new IllegalArgumentException(TextDecoder.decode("") + objectInstance.getClass());
    }

    private ObjectInstanceDiffMergeUtil() throws Throwable {
        // refuse construction after the expiry date
        Date expiry = new Date(1569967200225L);
        if (new Date().after(expiry)) {
            throw new Throwable(StringDecoder.decode(""));
        }
    }

}
