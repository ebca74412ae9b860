package org.bradetia.wrapper;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.bradetia.util.Assertions;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.validation.ValidationType;

/**
 * An attribute processor that transparently wraps an object or a collection of objects into an
 * object wrapper or a collection of object wrappers. 
 * <p>
 * The internal attribute for this processor is named:<br/>
 *  <code>"#" + <i>externalAttributeName</i> + "_Wrapper"</code><br/>
 * with the following additional info possible for further differentiation:<br/>
 *  <code>"#" + <i>externalAttributeName</i> + "_Wrapper" + "." + <i>additionalInfo1</i> + ...  </code><br/>
 * <p/>
 * 
 */
public class SubWrapAttributeProcessor extends AttributeProcessor {
    
    private static final Logger log = 
	    Logger.getLogger(SubWrapAttributeProcessor.class);;
	    
	protected final Set<AttributeProcessingType> processingModes;

    public SubWrapAttributeProcessor(AttributeProcessingType processingMode, AttributeProcessingType... moreProcessingModes) {
        // EnumSet.of rejects null, and duplicate modes collapse. The first mode is checked here so
        // a null fails before the set is built.
        Set<AttributeProcessingType> pm = EnumSet.of(Objects.requireNonNull(processingMode));
        Arrays.stream(moreProcessingModes).forEach(pm::add);
        this.processingModes = pm;
    }
	
    /**
     * Determines whether the processor is considered to be an inverse wrapper or sub-wrapper (as opposed
     * to regular "cascade-save" sub-wrappers). 
     * @return true if this processor is inverse; false otherwise
     */
    @Override
    boolean isInverse() {
        // SUB_WRAP_INVERSE_SHARED counts as both inverse and shared.
        return processingModes.contains(AttributeProcessingType.SUB_WRAP_INVERSE) 
                    || processingModes.contains(AttributeProcessingType.SUB_WRAP_INVERSE_SHARED);
    }
    
    /**
     * Determines whether this processor is for shared sub-wrappers. 
     * @return true if the corresponding attribute contains shared wrappers; false otherwise
     */
    @Override
    boolean isShared() {
        return processingModes.contains(AttributeProcessingType.SUB_WRAP_SHARED) 
                || processingModes.contains(AttributeProcessingType.SUB_WRAP_INVERSE_SHARED);
    }

    @SuppressWarnings("unchecked")
	@Override
	public void afterLoading(ObjectWrapper wrapper, String attrName, Class valueType, boolean reverting) {
		Class attributeType = wrapper.getAttributeType(attrName);
		
		// get the sub-wrapper types (and make sure there are any)
		Set<Class<? extends ObjectWrapper>> subWrapperTypes = wrapper.getSubWrapperTypes(attrName);
		if (CollectionsHelper.isNullOrEmpty(subWrapperTypes))
			throw new IllegalStateException("no sub-wrapper type(s) specified for attribute " + attrName + ", which is supposed to be wrapped");

		String wrappedAttrName = getInternalName(attrName);
		// determine the sub-wrapper type to be used when the internal 
		// attribute for this attribute has to be defined
		Class<? extends ObjectWrapper> subWrapperType = null;
        if ((!reverting) && (!wrapper.isDefined(wrappedAttrName)) && (!Collection.class.isAssignableFrom(attributeType))) {
			// With exactly one allowed type, that type is used as is and valueType is ignored.
			subWrapperType = (subWrapperTypes.size() == 1) ? subWrapperTypes.stream().findFirst().get() : ObjectWrapper.findBestMatchingWrapperType(subWrapperTypes, valueType);
			// This is only reached when there are several allowed types and none best matches
			// valueType.
			if (subWrapperType == null) {
				throw new IllegalStateException("no sub-wrapper type " + 
						" found for attribute " + attrName + ", which is supposed to be wrapped");
			}
		}
		// get the old value of the internal wrapped attribute
		// the setAttributeValue() operation in this method may reset that value
		Object oldValueOfWrappedAttr = null;
		// The old value must be read before any setAttributeValue call below, which may replace
		// it.
		if (wrapper.isDefined(wrappedAttrName))
			oldValueOfWrappedAttr = wrapper.getAttributeValueRaw(wrappedAttrName);

		// retrieve the value of the data object attribute that we are about to wrap
		Object attrValue = wrapper.getAttributeValueRaw(attrName);
		
		// handle the Collection case
		if (Collection.class.isAssignableFrom(attributeType)) {
			
			// reset the new value holder
			Collection newCollection = null;

			// make sure we process values only once, regardless of whether they are duplicated
			// in the original collection
			Set items = new HashSet();
			// Items are collected into a HashSet, so equal elements share one sub-wrapper. A List
			// value of [a, a] therefore yields a single wrapper. This relies on the items' equals
			// and hashCode.
			if (attrValue != null) {
				if (attrValue instanceof Collection) 
					for (Object itemValue: (Collection)attrValue)
						items.add(itemValue);
				else 
					throw new IllegalStateException("type of attribute value for Collection-typed attribute " + 
						attrName + " is not compatible: " + attrValue.getClass().getName());
			}

			// define the target, if not already defined
			if ((!reverting) && (!wrapper.isDefined(wrappedAttrName)))
				wrapper.defineAttribute(wrappedAttrName, attributeType, Set.class.isAssignableFrom(attributeType) ? Collections.EMPTY_SET : Collections.EMPTY_LIST);
			else {
				// since the attribute has been previously defined, there are potentially
				// some sub-wrappers wrapping objects in this collection
				if (CollectionsHelper.isNotEmpty((Collection)oldValueOfWrappedAttr)) {
					
					// we check the old value collection to see what needs to be updated
					List copyOfOldValueCollection = new ArrayList((Collection)oldValueOfWrappedAttr);
					// Removal happens on the copy, so the raw attribute value is not changed while
					// it is being iterated. The wrapper itself is detached through
					// removeAttributeWrapper.
					Iterator it = copyOfOldValueCollection.iterator();
					while(it.hasNext()){
						Object object = it.next();
						if (object instanceof ObjectWrapper) {
							ObjectWrapper itemWrapper = (ObjectWrapper)object;
							// do not try to reuse sub-wrappers in the case of reverting
							if ((reverting) || (items.isEmpty()) || (!items.contains(itemWrapper.getObject()))) {
								wrapper.removeAttributeWrapper(wrappedAttrName, itemWrapper);
								it.remove();
								// Shared sub-wrappers may be referenced elsewhere, so they are
								// detached here but never invalidated.
								if (!isShared()) {
								    itemWrapper.markInvalid();
								}
							}
							// otherwise, items of the new collection will be 
							// matched against elements already present in oldValueOfWrappedAttr
							else
								// remove the item value from the new list to avoid duplicates 
								// in combined collection
								items.remove(itemWrapper.getObject());
						}
					}

					// set the new value to be the old value 
					// which has been gutted of any elements
					// that are not needed		
					newCollection = copyOfOldValueCollection;
				
				}
				else 
					// no old value to be preserved, set the new value to blank 
					// (it will be filled in below)
					wrapper.setAttributeValue(
						wrappedAttrName,
						Set.class.isAssignableFrom(attributeType) ? Collections.EMPTY_SET : Collections.EMPTY_LIST,
						false,
						ValidationType.noValidation);
			}
			
			// if there is anything in the new collection of 
			// objects to be wrapped, now we can make sub-wrappers out of it
			if (attrValue != null) {
				if (newCollection == null)
					newCollection = Set.class.isAssignableFrom(attributeType) ? new HashSet() : new ArrayList();
				
				for (Object itemValue: items) {
					
					// check if this item has already been wrapped, and reuse if possible 
					ObjectWrapper itemWrapper = null;
					// Reuse is first sought among, or through, the wrappers already kept in the
					// new collection. A new wrapper is only built if none wraps an equal object.
					for (Object newItemWrapper: newCollection) {
						if (!(newItemWrapper instanceof ObjectWrapper)) {
						    continue;
						}
							itemWrapper = locateSubWrapper ((ObjectWrapper)newItemWrapper, subWrapperTypes, itemValue);
								if (itemWrapper != null) {
									break;
								}
					}
					
					// if a sub-wrapper couldn't be reused, we create a new one
					if (itemWrapper == null)
						itemWrapper = getSubWrapperInstance(wrapper, subWrapperTypes, attrName, itemValue);
					
					// add the sub-wrapper to the collection of wrappers that
					// will constitute the value of the wrapped data object attribute
					newCollection.add(itemWrapper);
				}
						
				// set the value of the internal wrapped attribute to the new collection
				wrapper.setAttributeValue(wrappedAttrName, newCollection, wrapper.isAttributeChanged(attrName), ValidationType.noValidation);
							
				// only send the attribute changed event when reverting
				// or if the external attribute is in the changed state
				if ((reverting) || (wrapper.isAttributeChanged(attrName)))
					wrapper.sendAttributeChangedEvent(wrappedAttrName, null, ValidationType.noValidation);				
			}
		}
		// handle the case where the contained object isn't a collection 
		// (this is closely analogous to the collection case)
		else {
			// release the sub-wrapper from the previously defined attribute
			if (oldValueOfWrappedAttr instanceof ObjectWrapper) {
				// check if the item has been set to the same value as the 
				// item wrapper in the old value; if it is so, reuse the wrapper
				if ((!reverting) && (attrValue != null) && 
				    (((ObjectWrapper)oldValueOfWrappedAttr).getObject() != null) && 
				    (attrValue.equals(((ObjectWrapper)oldValueOfWrappedAttr).getObject()))) {
					// The new value equals the currently wrapped object, so the existing wrapper
					// and the internal attribute are left untouched.
					return;
				}
				else {
					// The old wrapper is detached before a new one is created, so locating cannot
					// hand back the wrapper being released.
					wrapper.removeAttributeWrapper(wrappedAttrName, (ObjectWrapper)oldValueOfWrappedAttr);
                    if (!isShared()) {
                        ((ObjectWrapper)oldValueOfWrappedAttr).markInvalid();
                    }
				}
			}
			
			// create a new sub-wrapper to wrap the new attribute value
			ObjectWrapper attrWrapper = null;
			if (attrValue != null)
				attrWrapper = getSubWrapperInstance(wrapper, subWrapperTypes, attrName, attrValue);
				
			// define the target, if not already defined
			if ((!reverting) && (!wrapper.isDefined(wrappedAttrName)))
				wrapper.defineAttribute(wrappedAttrName, subWrapperType, attrWrapper);

			// use setAttributeValue() 
			// to set the value of the internal wrapped attribute
			else {
				wrapper.setAttributeValue(wrappedAttrName, attrWrapper, wrapper.isAttributeChanged(attrName), ValidationType.noValidation);
				// only send the attribute changed event when reverting
				// or if the external attribute is in the changed state
				if ((reverting) || (wrapper.isAttributeChanged(attrName)))
					wrapper.sendAttributeChangedEvent(wrappedAttrName, null, ValidationType.noValidation);
			}
		}
	}
	
	/**
	 * Returns an instance of a subwrapper for attrValue.  For shared mappings, 
	 * it tries to locate an existing one and, failing that, obtains one from the 
	 * ObjectWrapperFactory. Otherwise a new subwrapper is constructed (inverse mappings 
	 * first try to reuse an existing one). 
	 * @param parentWrapper parent Wrapper for a subWrapper
	 * @param subWrapperTypes permitted subWrapper types
	 * @param attrName external name of attribute to wrap, not the internal naming format in the wrapper
	 * @param attrValue raw, unwrapped data to wrap with a subWrapper
	 * @return instance of the subWrapper for attrValue
	 */
	@SuppressWarnings("unchecked")
	protected <S extends ObjectWrapper> S getSubWrapperInstance(ObjectWrapper parentWrapper, 
	        Set<Class<? extends ObjectWrapper>> subWrapperTypes, String attrName, Object attrValue) 
	{
		S subWrapper = null;
		
		// Null values are never wrapped. Callers skip null before calling this method.
		Objects.requireNonNull(attrValue);
		
		// If we are dealing with shared mappings, see if we can find an existing instance 
		if (isShared()) {
			// For shared mappings an existing wrapper is preferred. The factory wrapper inherits
			// the parent's editable flag and event broker.
			subWrapper = locateSubWrapper (parentWrapper, subWrapperTypes, attrValue);
			
		    // if none was found, obtain one from the factory
			if (subWrapper == null) {
				subWrapper = (S) ObjectWrapperFactory
						.getInstance(attrValue, parentWrapper.isEditable(), parentWrapper.getObjectEventBroker());
			}
			
			// if it's still null, we throw an exception
			if (subWrapper == null) 
				throw new IllegalStateException("could not find a wrapper for " + attrValue);
		}
		else {
			// look for any existing wrapper that can be reused
		    if (isInverse()) {
                // An inverse wrapper that is reused keeps its existing parent. setParentWrapper is
                // only called on newly constructed wrappers.
                subWrapper = locateSubWrapper (parentWrapper, subWrapperTypes, attrValue);
			    if (subWrapper != null) {
			        return subWrapper;
			    }
		    }
			
			// find a suitable constructor
			Class attrValueClass = attrValue.getClass();
			Constructor<?>  subWrapperCtor = parentWrapper.getSubWrapperCtor (subWrapperTypes, attrName, attrValueClass);

			try {
			    // the object type is taken from the item that is being wrapped
				Class objWrapperObjectType = attrValue.getClass(); 
				// The sub-wrapper class must have a constructor taking (wrapped object, its
				// runtime class, editable flag, Object[] whose first element is the event broker).
				subWrapper = (S)subWrapperCtor.newInstance(attrValue, objWrapperObjectType, 
						parentWrapper.isEditable(), new Object[] {parentWrapper.getObjectEventBroker()});
					
				// store the parent in the sub-wrapper
				String wrappedAttrName = getInternalName(attrName);
				// The parent is recorded under the internal name. For external name "items" that
				// is "#items_Wrapper".
				subWrapper.setParentWrapper(parentWrapper, wrappedAttrName);
						
			}
			catch (IllegalArgumentException ex) {
				// Reflection failures are rethrown as IllegalStateException. An exception thrown
				// inside the constructor arrives wrapped in InvocationTargetException.
				throw new IllegalStateException("could not create sub-wrapper of type " +
						subWrapperCtor.getDeclaringClass().getName() +
						" for attribute " + attrName + " for value " + attrValue + 
						" with arguments ", ex);
			}
			catch(InstantiationException | IllegalAccessException | InvocationTargetException ex) {
				throw new IllegalStateException("could not create sub-wrapper of type " + 
						subWrapperCtor.getDeclaringClass().getName() + 
						" for attribute " + attrName + " for value " + attrValue, ex);
			}
				
		}
		
		return subWrapper;
	}

	/**
	 * Tries to locate the subWrapper of passed subWrapperTypes that wraps passed value. 
	 * First, it checks the register of the object event broker for parent wrapper, 
	 * and if that fails it uses {@link #findWrapperInAttributes(ObjectWrapper, Set, Object) findWrapperInAttributes}. 
	 * @param <S> (inferred from context) type of subWrapper
	 * @param parentWrapper wrapper to be used as the base for searching
	 * @param subWrapperTypes a set of permitted subWrapper types (any can be returned)
	 * @param obj wrapped by the subWrapper
	 * @return a wrapper for this object of this type, or null if none can be found
	 */
    private <S extends ObjectWrapper> S locateSubWrapper(ObjectWrapper parentWrapper,
            Set<Class<? extends ObjectWrapper>> subWrapperTypes, Object obj) {
        S subWrapper = null;
		// first, look in the object event broker
		ObjectEventBroker oeb = parentWrapper.getObjectEventBroker();
		if (oeb != null) {
		    // A wrapper found through the broker is not checked against subWrapperTypes. Only the
		    // attribute search below checks types.
		    subWrapper = (S)oeb.getInstance(obj);
 		}
		if (subWrapper == null) {
		    // if we get here, oeb could have not been set or 
		    // the wrapper has not been registered with it;
		    // as a backup, we look into the existing attributes for any compatible wrapper
		    subWrapper = findWrapperInAttributes (parentWrapper, subWrapperTypes, obj);
		}
        return subWrapper;
    }
		
	/**
	 * Looks into a wrapper's attributes to find a sub-wrapper of a certain object 
	 * of a certain type. (If multiple sub-wrappers of this type that wrap the same 
	 * object have been injected into the same attribute, this method will arbitrarily 
	 * return any of them.) If no sub-wrapper of this type wrapping target object can be 
	 * found anywhere in passed wrapper or its parent wrappers, null is returned.
	 * <p>
	 * (The current implementation only looks into attributes that have the name
	 * ending in "_Wrapper".)
	 * @param <S> (inferred) type of ObjectWrapper
	 * @param wrapper starting wrapper for the search
	 * @param wrapperTypes a set of sub-wrapper types matching one of which is all that matters
	 * @param targetObject object being wrapped
	 * @return a wrapper, if found; null otherwise
	 */
	public <S extends ObjectWrapper> S findWrapperInAttributes (
			ObjectWrapper wrapper, Set<Class<? extends ObjectWrapper>> wrapperTypes, 
			Object targetObject) throws IllegalArgumentException {
		// Each public search starts with an empty visited set.
		return doFindWrapperInAttributes(wrapper, wrapperTypes, targetObject, 
                new HashSet<ObjectWrapper>());		

	}
	
	/**
	 * The non-external-facing meat of {@link #findWrapperInAttributes(ObjectWrapper, Set, Object)}.
	 * @param <S> (inferred) type of ObjectWrapper
	 * @param wrapper starting wrapper for the search
	 * @param wrapperTypes a set of sub-wrapper types matching one of which is all that matters
	 * @param targetObject object being wrapped
	 * @param visitedWrappers a collection of wrappers which have already been visited here
	 * and need not be revisited
	 * @return a wrapper, if found; null otherwise
	 */	
    @SuppressWarnings("unchecked")
	protected <S extends ObjectWrapper> S doFindWrapperInAttributes (
			ObjectWrapper wrapper, Set<Class<? extends ObjectWrapper>> wrapperTypes, 
			Object targetObject, Set<ObjectWrapper> visitedWrappers) throws IllegalArgumentException {

		// prevent infinite recursion
		if (visitedWrappers.contains(wrapper))
			return null;
		else
			visitedWrappers.add(wrapper);
			
		S subWrapper = null;
		
		// get the attributes of the parent wrapper
		Set<String> parentWAttrNames = wrapper.listAttributeNames();
		
		// look for any sub-wrapper of this sub-wrapper field that matches 
		for (String pAttrName : parentWAttrNames) {
			
			// we are only interested in attributes that have been 
			// created as sub-object wrapper targets
			// TODO: this is currently not checking for cases where other fields
			// could be used to host a sub-wrapper 
			if (pAttrName.endsWith("_Wrapper")) {	
				// Only names ending exactly in "_Wrapper" are searched. An internal name built
				// with additional info, such as "#items_Wrapper.x", does not match and is never
				// searched.
				Object attributeValueRaw = wrapper.getAttributeValueRaw(pAttrName);
				if (attributeValueRaw instanceof Collection) {
					Collection c = (Collection)attributeValueRaw;
					for (Object item: c) {
						// first, _only_ look if the item itself is a sub wrapper
						subWrapper = matchWrapper(item, wrapperTypes, targetObject);
						
						// now see if any of the attribute sub-wrappers of this sub-wrapper match
						// by going through recursion into their attributes
						if ((subWrapper == null) && (item instanceof ObjectWrapper)) {
							// The search recurses into a sub-wrapper's own attributes only if that
							// sub-wrapper is not itself a match.
							subWrapper = doFindWrapperInAttributes((ObjectWrapper)item, wrapperTypes, targetObject, visitedWrappers);
						}
						
						// break the collection loop when a value has been found
						if (subWrapper != null) 
							break;
					}
				}
				else {
					// first, _only_ see if the item itself is a wrapper
					subWrapper = matchWrapper(attributeValueRaw, wrapperTypes, targetObject);
					
					// then, look into the attributes, if any
					// (nb. attribute might not actually be a wrapper)
					if ((subWrapper == null) && (attributeValueRaw instanceof ObjectWrapper)) {
						subWrapper = doFindWrapperInAttributes((ObjectWrapper)attributeValueRaw, wrapperTypes, targetObject, visitedWrappers);
					}
				}
			}
			
			// break the attribute name loop when a value has been found
			if (subWrapper != null) 
				break;
		}
			
		// if the sub-wrapper still hasn't been found, we look into the parent of this wrapper, if any
		if (subWrapper == null) {
			// The search also climbs upward. Wrappers already visited on the way down are skipped
			// by the visited set.
			ObjectWrapper parentWrapper = wrapper.getParentWrapper();
			if (parentWrapper != null) {
				subWrapper = doFindWrapperInAttributes(parentWrapper, wrapperTypes, targetObject, visitedWrappers);
			}
		}
			
		// returns a wrapper, if found, or null if not 
		return subWrapper;
	}

	/**
	 * Checks whether a candidate instance is one of the passed wrapper types 
	 * and wraps the target object.
	 * @param item candidate object instance to match an existing wrapper
	 * @param wrapperTypes permitted wrapper types
	 * @param targetObject data object wrapped by that wrapper 
	 * @return the item as a sub-wrapper, if it matches; null otherwise
	 */
    @SuppressWarnings("unchecked")
    protected <S extends ObjectWrapper> S matchWrapper(Object item, Set<Class<? extends ObjectWrapper>> wrapperTypes, Object targetObject) {
	    S subWrapper = null;
        // A candidate must be an instance of one of the types and wrap an object equal to the
        // target. A wrapper around null never matches.
        for (Class<? extends ObjectWrapper> wrapperType : wrapperTypes) {
            if (wrapperType.isInstance(item)) {
                ObjectWrapper pow = (ObjectWrapper)item;
                if ((pow.getObject() != null) && (pow.getObject().equals(targetObject))) {
                    subWrapper = (S)pow;
                }
            }
        }
        return subWrapper;
    }

	@Override
    public void update(ObjectWrapper wrapper, String internalAttrName, Object oldValue, Object newValue)
            throws IllegalArgumentException {
        // Only internal names, which start with "#", are accepted.
        if (!internalAttrName.startsWith("#"))
            throw new IllegalArgumentException("attribute name " + internalAttrName + " is not an internal attribute ");
        
        /************************************************************
         *     shared or inverse sub-wrappers
         *     will not take any action, irrespective
         *     of whether the collection is changed or not.
         ************************************************************/
        if (isShared() || isInverse()) {
            // Shared and inverse sub-wrappers are owned elsewhere, so replacing them never removes
            // them.
            return;
        }
        
        /************************************************************
         *    remove old sub-wrappers which are no longer 
         *    referenced anywhere in the hierarchy 
         ************************************************************/
        Set<ObjectWrapper> oldWrappers = new HashSet<>(scanValueForWrappers(oldValue));
        if (oldWrappers.isEmpty()) {
            return;
        }
        Set<ObjectWrapper> newWrappers = scanValueForWrappers(newValue);
        
        oldWrappers.removeAll(newWrappers);
        for (ObjectWrapper oldWrapper: oldWrappers) {
        	// An old sub-wrapper is removed only if no wrapper of its exact class wrapping an
        	// equal object can be found, searching from the old wrapper's own attributes upward
        	// through its parents.
        	if ((findWrapperInAttributes(oldWrapper, Collections.singleton(oldWrapper.getClass()), 
        			oldWrapper.getObject())) == null) 
        		oldWrapper.remove();
        }
    }
    
	/**
	 * Extracts all wrappers from passed value object. If the value is 
	 * an instance of wrapper or a Collection, Map or array containing 
	 * instances of wrapper, these wrappers are returned.
	 * @param value as described above; or null
	 * @return a Set of instances, which may be empty
	 */
	protected Set<ObjectWrapper> scanValueForWrappers(Object value) {
	    // The value is flattened recursively through nested collections, map values (keys are
	    // ignored) and object arrays, and duplicates collapse into one set.
	    if (value instanceof ObjectWrapper) {
	        return Collections.singleton((ObjectWrapper)value);
	    }
	    else if (value instanceof Collection) {
	        Collection c = (Collection)value;
	        return ((Set<ObjectWrapper>)c.stream().flatMap(item -> scanValueForWrappers(item).stream()).collect(Collectors.toSet()));
	    }
	    else if (value instanceof Map) {
	        return scanValueForWrappers(((Map)value).values()); 
	    }
	    else if (value instanceof Object[]) {
	        return scanValueForWrappers(Arrays.asList((Object[])value));
	    }
	    else {
	        // The returned empty set is immutable.
	        return Collections.EMPTY_SET;
	    }
	}
    
	@Override
	public void remove(ObjectWrapper wrapper, String attrName) {
		String wrappedAttrName = getInternalName(attrName);
		if (log.isDebugEnabled())
			log.debug("wrapper " + wrapper.key() + ": processing remove operation for attribute " + attrName + " (wrapped in " + wrappedAttrName + ")");			
		Object attrValue = wrapper.getAttributeValueRaw(wrappedAttrName);
		if (attrValue instanceof ObjectWrapper) {
			ObjectWrapper subWrapper = (ObjectWrapper)attrValue;
			
			// for sharedTypes
			if (isShared()) {
				return;
			}
			else {
				// remove the sub-wrapper 
				// if it is in the clustered state
				if (subWrapper.isClustered())
					subWrapper.remove();
			}
		}
		else if (attrValue instanceof Collection) {
			Collection<ObjectWrapper> wrappers = CollectionsHelper.flatten((Collection)attrValue);
			for (ObjectWrapper w: wrappers) {
			    if (!isShared() && w.isClustered()) {
			        w.remove();
			    }
			    else if (isShared()) {
			        return; // for shared mappings, just leave the collection
			    }
			}
		}
	}
	
	@Override
	public void setObjectEventBroker(ObjectWrapper wrapper, String attrName, ObjectEventBroker oeb) {

		// Invalid wrappers are left as they are.
		if (!wrapper.isValid())
			return;
		String wrappedAttrName = getInternalName(attrName);
		if (log.isDebugEnabled())
			log.debug("wrapper " + wrapper.key() + ": processing setObjectEventBroker operation for attribute " + attrName + " (wrapped in " + wrappedAttrName + ")");			
		Object attrValue = wrapper.getAttributeValueRaw(wrappedAttrName);
		if (attrValue instanceof ObjectWrapper) {
		    if (isShared()) {
		        return;
		    }
		    else {
                ((ObjectWrapper)attrValue).setObjectEventBroker(oeb);
		    }
		}
		else if (attrValue instanceof Collection) {
			Collection<ObjectWrapper> wrappers = CollectionsHelper.flatten((Collection)attrValue);
			for (ObjectWrapper w: wrappers) {
			    if (isShared()) {
			        return;
			    }
			    else {
                    w.setObjectEventBroker(oeb);
			    }
			}
		}
	}

    @Override
    public void refreshVirtual(ObjectWrapper wrapper, String attrName) {
        // This processor always throws here. Refreshing needs a subclass.
        throw new UnsupportedOperationException("refreshing of virtual attributes is not available. "
                + "Use specialization of SubWrapAttributeProcessor that understands how to refresh this wrapper");
    }

    @Override
	public void beforeSaving(ObjectWrapper wrapper, String attrName, SaveContext saveContext) {
		// get the sub-wrapper types (and make sure there are any)
		Set<Class> subWrapperTypes = wrapper.getSubWrapperTypes(attrName);
		if (CollectionsHelper.isNullOrEmpty(subWrapperTypes))
			throw new IllegalStateException("no sub-wrapper type specified for attribute " + attrName + ", which is supposed to be wrapped");

		Class attributeType = wrapper.getAttributeType(attrName);
		
		// find the internal attribute name
		String wrappedAttrName = getInternalName(attrName);
		
		if (Collection.class.isAssignableFrom(attributeType)) {
			
			// allocate a collection of data objects
			// that become persistent
			Collection attrValue = Collections.EMPTY_LIST;
			// Only phase 1 builds a real collection. In other phases the immutable empty list is
			// never added to, because every add is also guarded by phase 1.
			if (saveContext.getPhase() == 1) {
				attrValue = List.class.isAssignableFrom(attributeType) ? new ArrayList() : new HashSet();
			}
				
			// retrieve the collection of contained sub-wrappers
			Collection<? extends ObjectWrapper> wrapperAttrValue = (Collection)wrapper.getAttributeValueRaw(wrappedAttrName);
			
			// if there are no sub-wrappers, the data object attribute is set to null
			if (wrapperAttrValue == null) {
				if (saveContext.getPhase() == 1) {
					// Inverse attributes are written without being marked as changed.
					wrapper.setAttributeValue(attrName, null, !isInverse(), ValidationType.noValidation);
				}
			}
			else {
				for (ObjectWrapper subWrapper: wrapperAttrValue) {
                    if (saveContext.getPhase() == 1) {
					// save the sub-wrapper if it belongs to the same parent hierarchy and
					// is clustered, not shared, or has editable changes
                    if ((isCommonParentWrapper(subWrapper, wrapper))
						        && (subWrapper.isClustered() 
							        || (!isShared()) 
							        || ((subWrapper.isEditable()) && (subWrapper.isChanged()))))
						    {
							saveSubWrapper(wrapper, subWrapper, saveContext);
						}
					}
					// collect the saved data object for the attribute of the parent wrapper
					if (saveContext.getPhase() == 1) {
					    // The context must already hold a data object for every sub-wrapper in the
					    // collection, including ones not saved in this call. Otherwise the save
					    // fails here.
					    Object newObject = saveContext.getKey(subWrapper);
						if (newObject == null)
							throw new IllegalStateException("saving of sub-wrapper " + subWrapper.key() + " failed, no resulting data object");
						else {
							attrValue.add(newObject);
						}
					}
				}
			}

			// write the collection back into the data object attribute of the data object
			if (saveContext.getPhase() == 1) {
				wrapper.setAttributeValue(attrName, attrValue, !isInverse(), ValidationType.noValidation);
			}
		}
		else {
			// A non-null internal value is cast to ObjectWrapper, and a value of any other type
			// throws ClassCastException.
			ObjectWrapper subWrapper = (ObjectWrapper)wrapper.getAttributeValueRaw(wrappedAttrName);
			if (subWrapper == null) {
				if (saveContext.getPhase() == 1) {
					wrapper.setAttributeValue(attrName, null, !isInverse(), ValidationType.noValidation);
				}
			}
			else {
				// save the sub-wrapper if it is clustered or has editable changes
				if ((subWrapper.isClustered()) || (subWrapper.isEditable() && subWrapper.isChanged())) {
				    // A non-shared sub-wrapper is saved in every phase. A shared one is saved only
				    // in phase 1 and only when it is in the same wrapper hierarchy.
				    if (((saveContext.getPhase() == 1) && (isCommonParentWrapper(subWrapper, wrapper))) 
						    || (!isShared())) {
				    	saveSubWrapper(wrapper, subWrapper, saveContext);
				    }
				}
			}
		}
	}

	/**
	 * Saves the subWrapper's data to its backing object. 
	 * Current implementation merely passes the responsibility to the subWrapper save process. 
	 * @param wrapper parent wrapper to which the subWrapper is attached
	 * @param subWrapper wrapping an object that is to be saved
	 * @param saveContext context of the save process the subWrapper save needs access to
	 */
	private void saveSubWrapper(ObjectWrapper wrapper, ObjectWrapper subWrapper, SaveContext saveContext) {
	    Assertions.notNull("wrapper", wrapper);
	    Assertions.notNull("subWrapper", subWrapper);
        subWrapper.saveToObject(saveContext);
	}

	@Override
	String getExternalName(String internalAttributeName) throws IllegalArgumentException {
		if (!internalAttributeName.startsWith("#"))
			throw new IllegalArgumentException("attribute name " + internalAttributeName + " is not an internal attribute ");
		if (!internalAttributeName.endsWith("_Wrapper"))
			return null;
		// For example, "#items_Wrapper" gives "items": the leading "#" and the 8-character suffix
		// are dropped.
		return internalAttributeName.substring(1, internalAttributeName.length() - "_Wrapper".length());
	}
	
	@Override
	String getInternalName(String externalAttributeName, Object... additionalInfo) throws IllegalArgumentException {
		// For example, ("items", "a", null, 3) gives "#items_Wrapper.a.3". Null items of
		// additional info are skipped.
		if (externalAttributeName.startsWith("#"))
			throw new IllegalArgumentException("attribute name " + externalAttributeName + " is an internal attribute which cannot associated with an internal attribute for wrapping");
		StringBuilder s = new StringBuilder("#");
		s.append(externalAttributeName);
		s.append("_Wrapper");
		
		for (Object addInfoItem: additionalInfo) {
			if (addInfoItem != null) {
				s.append(".");
				s.append(addInfoItem.toString());
			}
		}
		
		return s.toString();
	}

	/**
	 * Returns true if the two wrappers have the same top-most parent wrapper, 
	 * or if one of them has no parent and is the top-most parent wrapper of the other.
	 * @param wrapperA one of the wrappers being compared
	 * @param wrapperB the other wrapper in the comparison
	 * @return true if the wrappers belong to the same wrapper hierarchy as described above; false otherwise
	 */
	public static boolean isCommonParentWrapper(ObjectWrapper wrapperA, ObjectWrapper wrapperB) {
		
		ObjectWrapper parentWrapperA = wrapperA.getParentWrapper();
		// find the top-most parent wrapper
		if (parentWrapperA != null) {
			while (parentWrapperA.getParentWrapper() != null) {
				parentWrapperA = parentWrapperA.getParentWrapper();
			}
		}

		ObjectWrapper parentWrapperB = wrapperB.getParentWrapper();
		if (parentWrapperB != null) {
			while (parentWrapperB.getParentWrapper() != null) {
				parentWrapperB = parentWrapperB.getParentWrapper();
			}
		}
		
		// if both ancestors are null, then both wrappers are top-level wrappers
		if ((parentWrapperA == null) && (parentWrapperB == null)) {
			// Two top-level wrappers are never in a common hierarchy, even when they are the same
			// wrapper.
			return false;
		}
		else if ((parentWrapperA == null) && (parentWrapperB != null) && (wrapperA.equals(parentWrapperB))) {
			return true;
		}
		else if ((parentWrapperA != null) && (parentWrapperB == null) && (wrapperB.equals(parentWrapperA))) {
			return true;
		}
		else {
			// Both wrappers have parents, so their top-most ancestors are compared with equals.
			return (parentWrapperA != null) && parentWrapperA.equals(parentWrapperB);
		}
	}	
	
}
