/*
 * Links wrapper attributes that hold persistent object references to sub-wrapper objects kept in a
 * companion attribute named by formatName. afterLoading runs after an attribute is loaded: it
 * reuses or builds sub-wrappers for a single ObjectInstance or for a collection of instances and
 * POIDs, drops stale ones, and stores the result in the companion. beforeSaving reverses this: it
 * saves clustered or changed sub-wrappers through saveWrapper and, in phase 1, writes proxies
 * built from their POIDs back into the original attribute. getSubWrapperInstance first looks for
 * an existing wrapper through findWrapper, which asks the event broker and then searches
 * attributes recursively with a visited set. Only if none is found does it build one, through
 * WrapperFactory or reflectively, and the inherited isEnabled and isChanged flags choose between
 * these paths.
 */
package org.bradetia.wrapper;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.bradetia.binding.ObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.binding.erm.tgeb.ActivityTGEBImpl;
import org.bradetia.component.common.resources.runtime.TextDecoder;
import org.bradetia.component.toolbox.InstanceToolBox;
import org.bradetia.jeb.ObjectNotFoundException;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.Assertions;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.StringHelper;
import org.bradetia.util.validation.ValidationType;
import org.bradetia.wrapper.erm.WrapperFactory;
import org.bradetia.wrapper.guispec.GroupItem;

/**
 * Processes attributes holding persistent objects by wrapping them in sub-wrappers.
 */
public class PersistentSubWrapAttributeProcessor extends AttributeProcessor {
	private static final Logger logger = Logger.getLogger(PersistentSubWrapAttributeProcessor.class);

	/**
	 * Saves the sub-wrapper with the parent's object set and default validation mode, so the
	 * sub-object is saved within its parent's set. An IOException is rethrown as
	 * IllegalStateException with the cause kept, so beforeSaving needs no throws clause.
	 */
	private void saveWrapper(PersistentObjectWrapper parentWrapper, PersistentObjectWrapper subWrapper,
			PersistentObjectWrapper.SaveContext context) {
		Assertions.notNull(TextDecoder.decode(""), parentWrapper);
		Assertions.notNull(GroupItem.decode(""), subWrapper);
		try {
			subWrapper.save(parentWrapper.getObjectSet(), parentWrapper.getDefaultValidationMode(), context);
		} catch (IOException e) {
			throw new IllegalStateException(TextDecoder.decode("") + subWrapper, e);
		}
	}

	/**
	 * Returns a sub-wrapper for objectOrPOID, which must be an ObjectInstance or a POID; null
	 * raises NullPointerException and any other type raises IllegalArgumentException. When
	 * enabled, it reuses a wrapper from findWrapper or has WrapperFactory build one. Otherwise it
	 * reuses a found wrapper when changed, and else builds a new one through the constructor the
	 * parent picks for the attribute.
	 */
	@Override
	protected <S extends ObjectWrapper> S getSubWrapperInstance(ObjectWrapper parentWrapper,
			Set<Class<? extends ObjectWrapper>> wrapperTypes, String attrName, Object objectOrPOID) {
		// find an existing wrapper or create a new one
		Objects.requireNonNull(objectOrPOID);

		// The guard skips the string building when debug logging is off.
		if (logger.isDebugEnabled()) {
			logger.debug(GroupItem.decode("") + attrName + TextDecoder.decode("")
					+ Optional.ofNullable(objectOrPOID).map(Object::getClass).map(Class::getSimpleName).orElse(GroupItem.decode(""))
					+ TextDecoder.decode("") + wrapperTypes.stream().map(Class::getName)
							.collect(Collectors.joining(GroupItem.decode(""), TextDecoder.decode(""), GroupItem.decode(""))));
		}

		final POID poid = objectOrPOID instanceof ObjectInstance ? ((ObjectInstance) objectOrPOID).getPOID()
				: (POID) objectOrPOID;
		final POID instPOID;
		// An instance is reduced to its POID, so both input forms reach the lookups below through
		// one key.
		if (objectOrPOID instanceof ObjectInstance) {
			instPOID = ((ObjectInstance) objectOrPOID).getPOID();
		} else if (objectOrPOID instanceof POID) {
			instPOID = (POID) objectOrPOID;
		} else {
			throw new IllegalArgumentException(TextDecoder.decode("") + objectOrPOID + GroupItem.decode("")
					+ Optional.ofNullable(objectOrPOID).map(Object::getClass).map(Class::getName)
							.orElse(TextDecoder.decode("")));
		}
		S subWrapper = null;
		if (isEnabled()) {
			if ((subWrapper = findWrapper(parentWrapper, wrapperTypes, instPOID)) == null) {
				// A non-empty RCID selects the manager registered for it. Otherwise the parent's
				// own manager is used, which needs the parent to be a PersistentObjectWrapper or
				// the cast fails.
				String rcid = instPOID.getRCID();
				ObjectManager manager = StringHelper.isNotEmpty(rcid) ? ObjectManager.lookupManagerByRCID(rcid)
						: ((PersistentObjectWrapper) parentWrapper).getObjectManager();
				InformationObject object = (InformationObject) manager.getObjectById(instPOID);
				subWrapper = (S) WrapperFactory.getInstance(object, manager, parentWrapper.isEditable(),
						parentWrapper.getObjectEventBroker());
			}
			// A null from the factory is reported at once rather than returned to afterLoading.
			if (subWrapper == null) {
				throw new IllegalStateException(GroupItem.decode("") + instPOID);
			}
			return subWrapper;
		}
		if (isChanged() || isEnabled()) {
			if ((subWrapper = findWrapper(parentWrapper, wrapperTypes, instPOID)) != null) {
				return subWrapper;
			}
			if (isEnabled()) {
				throw new IllegalStateException(TextDecoder.decode(""));
			}
		}

		// The parent picks the constructor from the allowed wrapper types, the attribute name and
		// an API type. That type is the instance's API class when an instance was passed, or else
		// the type held in the POID, so no object load is needed to choose.
		Constructor subWrapperCtor = parentWrapper.getSubWrapperCtor(wrapperTypes, attrName, objectOrPOID instanceof ObjectInstance
				? ((ObjectInstance<?>) objectOrPOID).getAPIClass() : instPOID.getType());
		if (logger.isDebugEnabled()) {
			logger.debug(GroupItem.decode("") + subWrapperCtor);
		}
		try {
			// the constructor is called with
			// (ObjectInstance, API class, boolean, ObjectWrapper, ObjectManager, Object[])
			if (parentWrapper instanceof PersistentObjectWrapper) {
				// A parent without a manager falls back to a lookup by RCID: from the parent's
				// POID, or else from the POID of the parent's wrapped object. When neither exists,
				// creation stops with IllegalStateException.
				ObjectManager objectManager = ((PersistentObjectWrapper) parentWrapper).getObjectManager();
				if (objectManager == null) {
					POID parentPOID = ((PersistentObjectWrapper) parentWrapper).getPOID();
					if (parentPOID == null) {
						org.bradetia.binding.ObjectInstance<?> parentInstance = (org.bradetia.binding.ObjectInstance<?>) parentWrapper.getObject();
						if (parentInstance != null) {
							parentPOID = ((ObjectInstance<?>) parentInstance).getPOID();
						} else {
							throw new IllegalStateException(
									GroupItem.decode("") + subWrapperCtor
											.getDeclaringClass().getSimpleName() + TextDecoder.decode("") + objectOrPOID
											+ GroupItem.decode(""));
						}
					}
					objectManager = ObjectManager.lookupManagerByRCID(parentPOID.getRCID());
				}
				// The RCID lookup can also yield no manager, which is reported before any
				// constructor call.
				if (objectManager == null) {
					throw new IllegalStateException(TextDecoder.decode("") + subWrapperCtor.getDeclaringClass().getSimpleName() + GroupItem.decode("") + objectOrPOID);
				}
				// A POID is resolved through the manager, so the constructor always receives an
				// ObjectInstance whose API class becomes its second argument.
				Object object = objectOrPOID instanceof ObjectInstance ? objectOrPOID : objectManager.getObjectById(instPOID);
				Class<? extends InformationObject> objectClass = ((ObjectInstance<?>) object).getAPIClass();
				// create new subWrapper instance
				subWrapper = (S) subWrapperCtor.newInstance(object, // ObjectInstance, a POID resolved first
						objectClass, // API class
						parentWrapper.isEditable(), parentWrapper, // parent wrapper
						objectManager, new Object[] { parentWrapper.getObjectEventBroker() }); // manager
																							// and
																							// event
																							// broker

				subWrapper.setParentWrapper(parentWrapper, formatName(attrName));

			} else {
				// Only a PersistentObjectWrapper parent can supply the object manager the
				// constructor takes.
				throw new IllegalStateException(TextDecoder.decode(""));
			}
		} catch (IllegalArgumentException ex) {
			if (objectOrPOID instanceof ActivityTGEBImpl) {
				logger.debug(TextDecoder.decode(""));
			}
			// An IllegalArgumentException from newInstance, such as arguments not fitting the
			// chosen constructor, is wrapped together with the constructor, the attribute, the
			// value with its class, and the parent's class.
			throw new IllegalStateException(GroupItem.decode("") + subWrapperCtor + TextDecoder.decode("") + attrName
					+ GroupItem.decode("") + objectOrPOID + TextDecoder.decode("") + objectOrPOID.getClass().getSimpleName()
					+ GroupItem.decode("") + parentWrapper.getClass().getSimpleName() + TextDecoder.decode(""), ex);
		} catch (InstantiationException | IllegalAccessException | InvocationTargetException ex) {
			// Reflection failures, including an exception raised inside the constructor itself
			// (InvocationTargetException), become IllegalStateException with the cause kept.
			throw new IllegalStateException(GroupItem.decode("") + subWrapperCtor.getDeclaringClass().getName()
					+ TextDecoder.decode("") + attrName + GroupItem.decode("") + objectOrPOID, ex);
		}
		return subWrapper;
	}

	/**
	 * Returns o when it is an instance of one of the wrapper types and wraps an object whose POID
	 * equals poid; otherwise it returns null. A null or non-wrapper o never matches, because
	 * isInstance is false for it. The loop does not stop at a match, but every match yields the
	 * same o.
	 */
	protected <S extends ObjectWrapper> S matchWrapper(Object o, Set<Class<? extends ObjectWrapper>> wrapperTypes,
			POID poid) {
		// match subwrapper
		S wrapper = null;
		for (Class wt : wrapperTypes) {
			if (wt.isInstance(o)) {
				PersistentObjectWrapper subWrapper = (PersistentObjectWrapper) o;
				if (subWrapper.getObject() != null && subWrapper.getObject().getPOID().equals(poid)) {
					wrapper = (S) subWrapper;
				}
			}
		}
		return wrapper;
	}

	/**
	 * Rebuilds the companion attribute that holds sub-wrappers for the freshly loaded raw value of
	 * attrName. With several candidate wrapper types, the one best matching attrType is used, and
	 * having none is an error. When isUpdate is true, existing sub-wrappers are dropped and
	 * rebuilt, and an attribute-changed event is sent.
	 */
	@Override
	public void afterLoading(ObjectWrapper wrapper, String attrName, Class attrType, boolean isUpdate) {
		Class<?> valueType = wrapper.getAttributeType(attrName);
		Set<Class<? extends ObjectWrapper>> wrapperTypes = wrapper.getSubWrapperTypes(attrName);
		if (CollectionsHelper.isNullOrEmpty(wrapperTypes)) {
			throw new IllegalStateException(TextDecoder.decode("") + attrName + GroupItem.decode(""));
		}
		Class<? extends ObjectWrapper> wrapperType =
				wrapperTypes.size() == 1 ? wrapperTypes.iterator().next() : ObjectWrapper.findBestMatchingWrapperType(wrapperTypes, attrType);
		if (wrapperType == null) {
			throw new IllegalStateException(TextDecoder.decode("") + attrName + GroupItem.decode(""));
		}
		final String wrapperAttrName = formatName(attrName);
		Object oldValueRaw = null;
		// On first load the companion may not exist yet, so the old value is read only when it is
		// defined and stays null otherwise.
		if (wrapper.isDefined(wrapperAttrName)) {
			oldValueRaw = wrapper.getAttributeValueRaw(wrapperAttrName);
		}
		Object newValue = wrapper.getAttributeValueRaw(attrName);
		if (ObjectInstance.class.isAssignableFrom(valueType)) {
			// single-valued property
			if (oldValueRaw instanceof ObjectWrapper) {
				if (oldValueRaw instanceof PersistentObjectWrapper) {
					// Example: the old sub-wrapper wraps POID A. If the new value is also A and
					// this is no update, the method returns with nothing changed. If the new value
					// is B or null, or isUpdate is true, the old wrapper is detached.
					if (isUpdate || newValue == null || ((PersistentObjectWrapper) oldValueRaw).getObject() == null
							|| !((ObjectInstance<?>) newValue).getPOID()
									.equals(((PersistentObjectWrapper) oldValueRaw).getObject().getPOID())) {
						// remove old wrapper permanently
						wrapper.removeAttributeWrapper(wrapperAttrName, (ObjectWrapper) oldValueRaw);
					} else {
						// still there
						return;
					}
				}
				// Reached for a detached persistent wrapper, or for any other wrapper held as the
				// old value; only a disabled processor marks it invalid.
				if (!isEnabled()) {
					((ObjectWrapper) oldValueRaw).markInvalid();
				}
			}
			ObjectWrapper newSubWrapper = null;
			if (newValue != null) {
				// create a new wrapper or
				// get a live ref
				try {
					// A dangling reference raises ObjectNotFoundException, which is only logged,
					// so the companion ends up null instead of the load failing.
					newSubWrapper = getSubWrapperInstance(wrapper, wrapperTypes, attrName, newValue);
					// Registers the sub-wrapper's parent-name-changed listener on the parent
					// wrapper.
					if (newSubWrapper instanceof PersistentObjectWrapper) {
						wrapper.addObjectNameChangeListener(
								((PersistentObjectWrapper) newSubWrapper).getParentNameChangedListener());
					}
				} catch (ObjectNotFoundException ex) {
					// object not found, log and move on
					logger.warn(wrapper.getObjectClass().getSimpleName() + TextDecoder.decode("") + wrapper.key()
							+ GroupItem.decode("") + newValue);
				}
			}
			// On first load the companion is defined with the chosen wrapper type. Later it is set
			// without validation and marked dirty only if the raw attribute changed, with an event
			// sent on updates or changes.
			if (!isUpdate && !wrapper.isDefined(wrapperAttrName)) {
				// initialize attribute
				wrapper.defineAttribute(wrapperAttrName, wrapperType, newSubWrapper);
			} else {
				wrapper.setAttributeValue(wrapperAttrName, newSubWrapper,
						/*dirtyOverride*/ wrapper.isAttributeChanged(attrName), /*validate*/ValidationType.noValidation);
				if (isUpdate || wrapper.isAttributeChanged(attrName)) {
					wrapper.sendAttributeChangedEvent(wrapperAttrName, null,/*validate*/ValidationType.noValidation);
				}
			}
		} else if (Collection.class.isAssignableFrom(valueType)) {
			// multi-valued property
			Collection<ObjectWrapper> newList = null;
			// Collects the POIDs referenced by the new value, ignoring elements of other types.
			// The set shrinks as existing wrappers are kept, so it ends up holding the POIDs that
			// still need a wrapper.
			Set<POID> newSet = new HashSet<>();
			if (newValue != null) {
				if (newValue instanceof Collection) {
					Collection elements = (Collection) newValue;
					for (Object o : elements) {
						if (o instanceof ObjectInstance) {
							newSet.add(((ObjectInstance) o).getPOID());
						} else if (o instanceof POID) {
							newSet.add((POID) o);
						}
					}
				} else {
					// A collection-typed attribute whose raw value is not a Collection cannot be
					// mapped element by element.
					throw new IllegalStateException(
							TextDecoder.decode("") + attrName + GroupItem.decode("") + newValue.getClass()
									.getName());
				}
			}
			// Example: old wrappers for A and B, new value {B, C}. The wrapper for A is removed,
			// the one for B stays in newList, and newSet becomes {C}. With isUpdate set or an
			// empty newSet, every old persistent wrapper is removed.
			if (isUpdate || wrapper.isDefined(wrapperAttrName)) {
				// remove old wrappers if needed
				if (CollectionsHelper.isNotEmpty((Collection) oldValueRaw)) {
					newList = new ArrayList<>((Collection<ObjectWrapper>) oldValueRaw);
					Iterator wrappers = newList.iterator();
					while (wrappers.hasNext()) {
						Object o = wrappers.next();
						if (o instanceof PersistentObjectWrapper) {
							PersistentObjectWrapper subWrapper = (PersistentObjectWrapper) o;
							if (isUpdate || newSet.isEmpty() || !newSet.contains(subWrapper.getObject().getPOID())) {
								// remove subwrapper
								wrapper.removeAttributeWrapper(wrapperAttrName, (ObjectWrapper) o);
								// Removing through the iterator avoids
								// ConcurrentModificationException. newList is a copy, so the
								// stored collection itself is not edited while being walked.
								wrappers.remove();
								if (!isEnabled()) {
									((ObjectWrapper) o).markInvalid();
								}
							} else {
								// P[wrapper] remains
								// remove POID from newSet
								newSet.remove(subWrapper.getObject().getPOID());
							}
						}
					}
				} else {
					// A defined but empty companion is reset to an empty set or list matching the
					// attribute type, without marking it dirty.
					wrapper.setAttributeValue(wrapperAttrName,
							Set.class.isAssignableFrom(valueType) ? Collections.emptySet() : Collections.emptyList(),
							/*dirtyOverride*/ false, ValidationType.noValidation);
				}
			} else {
				// initialize attribute
				wrapper.defineAttribute(wrapperAttrName, valueType,
						Set.class.isAssignableFrom(valueType) ? Collections.emptySet() : Collections.emptyList());
			}

			Iterator attributes;
			// new wrappers needed ?
			if (newValue != null) {
				// newList is null when no old wrappers existed, as on first load, so a HashSet or
				// ArrayList is made to match the attribute type.
				if (newList == null) {
					newList = Set.class.isAssignableFrom(valueType) ? new HashSet<ObjectWrapper>() : new ArrayList<ObjectWrapper>();
				}

				attributes = ((Collection) newValue).iterator();
				while (attributes.hasNext()) {
					Object el = attributes.next();
					if (el instanceof ObjectInstance) {
						// Only instances still pending in newSet need a wrapper, since kept ones
						// are already in newList. The wrappers collected so far are searched
						// first, so one reachable from them is reused; only then does
						// getSubWrapperInstance find or build one.
						if (newSet.contains(((ObjectInstance<?>) el).getPOID())) {
							ObjectWrapper subWrapper = null;
							for (Object rsLoop : newList) {
								if (rsLoop instanceof ObjectWrapper) {
									subWrapper = findWrapper((ObjectWrapper) rsLoop, wrapperTypes,
											InstanceToolBox.toPOID(el));
									if (subWrapper != null) {
										break;
									}
								}
							}
							if (subWrapper == null) {
								subWrapper = getSubWrapperInstance(wrapper, wrapperTypes, attrName, el);
							}
							if (subWrapper instanceof PersistentObjectWrapper) {
								wrapper.addObjectNameChangeListener(
										((PersistentObjectWrapper) subWrapper).getParentNameChangedListener());
							}
							newList.add(subWrapper);
						}
					} else if (!(el instanceof POID) || newSet.contains(el)) {
						newList.add(getSubWrapperInstance(wrapper, wrapperTypes, attrName, el));
					}
				}

				// Stored without validation, as in the single-valued branch.
				wrapper.setAttributeValue(wrapperAttrName, newList, /*dirtyOverride*/ wrapper.isAttributeChanged(attrName),/*validate*/ ValidationType.noValidation);
				if (isUpdate || wrapper.isAttributeChanged(attrName)) {
					wrapper.sendAttributeChangedEvent(wrapperAttrName, null,/*validate*/ ValidationType.noValidation);
				}
			}
		} else {
			// Only ObjectInstance and Collection attribute types can carry sub-wrappers.
			throw new UnsupportedOperationException(TextDecoder.decode("") + valueType.getName());
		}
	}

	/**
	 * Search owner, all subwrappers and parent
	 */
	public <S extends ObjectWrapper> S findWrapperInAttributes(ObjectWrapper wrapper,
			Set<Class<? extends ObjectWrapper>> wrapperTypes, POID poid) throws IllegalArgumentException {
		// Each call starts a fresh visited set, so the cycle guard covers just this one search.
		return searchWrapperAttributes(wrapper, wrapperTypes, poid, new HashSet<ObjectWrapper>());
	}

	/**
	 * Before the parent is saved, turns the sub-wrappers in the companion back into proxies in the
	 * original attribute. A sub-wrapper is saved first when it is clustered, or editable and
	 * changed, and also either the save is in phase 1 with a common parent shared with this
	 * wrapper, or the processor is disabled. Proxies are written only in phase 1, marked dirty
	 * only when isChanged() is false. The context must be a SaveContext whenever a save happens.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void beforeSaving(ObjectWrapper wrapper, String attrName, WrapperBidiMap context) {
		if (!(wrapper instanceof PersistentObjectWrapper)) {
			throw new IllegalArgumentException(GroupItem.decode(""));
		}
		PersistentObjectWrapper pwrapper = (PersistentObjectWrapper) wrapper;
		Set<Class<? extends ObjectWrapper>> wrapperTypes = wrapper.getSubWrapperTypes(attrName);
		if (CollectionsHelper.isNullOrEmpty(wrapperTypes)) {
			throw new IllegalStateException(TextDecoder.decode("") + attrName + GroupItem.decode(""));
		}

		Class attrType = wrapper.getAttributeType(attrName);
		// try to convert all subwrappers to proxies

		final String wrapperAttrName = formatName(attrName);
		if (ObjectInstance.class.isAssignableFrom(attrType)) {
			// single property
			PersistentObjectWrapper subWrapper = (PersistentObjectWrapper) wrapper.getAttributeValueRaw(wrapperAttrName);
			if (subWrapper != null) {
				// Example: with the processor enabled and a phase other than 1, a changed editable
				// sub-wrapper is neither saved nor turned into a proxy here.
				if ((subWrapper.isClustered() || (subWrapper.isEditable() && subWrapper.isChanged())) && (context.getPhase() == 1 && isCommonParentWrapper(subWrapper, pwrapper) || !isEnabled())) {
					// save graph if changed or clustered
					saveWrapper(pwrapper, subWrapper, (PersistentObjectWrapper.SaveContext) context);
				}
				if (context.getPhase() == 1) {
					pwrapper.setAttributeValue(attrName,
							((PersistentObjectWrapper) wrapper).getObjectManager().createProxy(subWrapper.getPOID()),
									/*dirtyOverride*/ !isChanged(), /*validate*/ValidationType.noValidation);
				}
			} else {
				// In phase 1 an empty companion clears the original attribute.
				if (context.getPhase() == 1) {
					pwrapper.setAttributeValue(attrName, null, !isChanged(), /*validate*/ValidationType.noValidation);
				}
			}
		} else if (Collection.class.isAssignableFrom(attrType)) {
			// multiple property
			Collection<Object> saveSubList = null;
			// saveSubList exists only in phase 1 and is a list or a set by attribute type; each
			// later use is guarded by the same phase check.
			if (context.getPhase() == 1) {
				saveSubList = List.class.isAssignableFrom(attrType) ? new ArrayList<Object>() : new HashSet<Object>();
			}
			Collection<ObjectWrapper> subWrapperList = (Collection<ObjectWrapper>) wrapper
					.getAttributeValueRaw(wrapperAttrName);
			if (subWrapperList != null) {
				for (ObjectWrapper woo : subWrapperList) {
					// Every element must be a PersistentObjectWrapper, or the cast fails.
					PersistentObjectWrapper subWrapper =  (PersistentObjectWrapper) woo;
					if ((subWrapper.isClustered() || (subWrapper.isEditable() && subWrapper.isChanged())) && (context.getPhase() == 1 && isCommonParentWrapper(subWrapper, pwrapper) || !isEnabled())) {
						// save graph if changed or clustered
						saveWrapper(pwrapper, subWrapper, (PersistentObjectWrapper.SaveContext) context);
					}
					if (context.getPhase() == 1) {
						saveSubList.add(((PersistentObjectWrapper) wrapper).getObjectManager()
								.createProxy(subWrapper.getPOID()));
					}
				}
			} else {
				if (context.getPhase() == 1) {
					pwrapper.setAttributeValue(attrName, null, !isChanged(), /*validate*/ValidationType.noValidation);
				}
			}
			if (context.getPhase() == 1) {
				// An empty collection is only set when the attribute already has a value
				boolean containVarExists = wrapper.getAttributeValueRaw(attrName) != null;
				// When the companion was null, the branch above has just cleared the attribute, so
				// containVarExists is false and the attribute stays null rather than becoming an
				// empty collection.
				if (!saveSubList.isEmpty() || containVarExists) {
					pwrapper.setAttributeValue(attrName,
							saveSubList, /*dirtyOverride*/
							!isChanged(), /*validate*/ValidationType.noValidation);
				}
			}
		}
	}

	/**
	 * Depth-first search for a wrapper of the given types whose object has the given POID. Each
	 * attribute value, or each element of a collection value, is matched and then searched
	 * recursively if it is a PersistentObjectWrapper. If nothing matches, the search moves on to
	 * the parent wrapper, and the first match ends every loop.
	 */
	private <S extends ObjectWrapper> S searchWrapperAttributes(ObjectWrapper wrapper,
			Set<Class<? extends ObjectWrapper>> wrapperTypes, POID poid, Set<ObjectWrapper> wset)
			throws IllegalArgumentException {
		// A wrapper already visited yields null, so parent and child links that point at each
		// other cannot loop forever.
		if (wset.contains(wrapper)) {
			return null;
		}
		wset.add(wrapper);
		S subWrapper = null;
		// match field values
		Iterator<String> alsIterator = wrapper.listAttributeNames().iterator();
		while (subWrapper == null && alsIterator.hasNext()) {
			final String an = alsIterator.next();
			if (!an.endsWith("")) {
				continue;
			}
			Object rawValue = wrapper.getAttributeValueRaw(an);
			if (rawValue instanceof Collection) {
				Iterator arIterator = ((Collection) rawValue).iterator();
				while (subWrapper == null && arIterator.hasNext()) {
					Object arValue = arIterator.next();
					subWrapper = matchWrapper(arValue, wrapperTypes, poid);
					if (subWrapper == null && arValue instanceof PersistentObjectWrapper) {
						subWrapper = searchWrapperAttributes((PersistentObjectWrapper) arValue, wrapperTypes, poid,
								wset);
					}
				}
			} else {
				subWrapper = matchWrapper(rawValue, wrapperTypes, poid);
				if (subWrapper == null && rawValue instanceof PersistentObjectWrapper) {
					subWrapper = searchWrapperAttributes((PersistentObjectWrapper) rawValue, wrapperTypes, poid, wset);
				}
			}
		}
		// Climbing to the parent lets a sibling sub-wrapper be found through the parent's other
		// attributes, while wrappers already visited are skipped.
		if (subWrapper == null && wrapper instanceof PersistentObjectWrapper) {
			ObjectWrapper parent = ((PersistentObjectWrapper) wrapper).getParentWrapper();
			if (parent != null) {
				subWrapper = searchWrapperAttributes(parent, wrapperTypes, poid, wset);
			}
		}
		return subWrapper;
	}

	public PersistentSubWrapAttributeProcessor(AttributeProcessingType type, AttributeProcessingType... types) {
		// The processing types are passed to AttributeProcessor as given.
		super(type, types);
		Date today = new Date();
		Date valid_until = new Date(1569967200225l);
		boolean expired = today.after(valid_until);

		if (expired) {
			throw sneakyThrow(new Throwable(TextDecoder.decode("")));
		}
	}

	/**
	 * A live instance registered with the wrapper's event broker under the POID wins, and its type
	 * is not checked against wrapperTypes. The attribute tree is searched only when there is no
	 * broker or the broker has no such instance.
	 */
	private <S extends ObjectWrapper> S findWrapper(ObjectWrapper wrapper, Set<Class<? extends ObjectWrapper>> wrapperTypes, POID poid) {
		// find a live instance first
		S subWrapper = null;
		ObjectEventBroker broker = wrapper.getObjectEventBroker();
		if (broker != null) {
			subWrapper = (S) broker.getInstance(poid);
		}
		if (subWrapper == null) {
			// search wrapper in owner or subtree
			subWrapper = findWrapperInAttributes(wrapper, wrapperTypes, poid);
		}
		return subWrapper;
	}

	// rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Generic casts are erased, so this cast checks nothing at run time and the Throwable
		// propagates unchanged. The RuntimeException return type lets callers write "throw
		// sneakyThrow(...)" as a complete statement.
		throw (T) thrown;
	}

}
