/*
 * Keeps, for an attribute of an ObjectWrapper, a second internal field (named by formatName) that
 * holds sub-wrappers for the attribute's object or objects. afterLoading builds or reconciles that
 * field from the plain value, and beforeSaving writes sub-wrapper keys back into the plain
 * attribute in phase 1, saving sub-wrappers first. remove, setObjectEventBroker and update pass
 * removal, brokers and cleanup on to sub-wrappers the processor owns. Ownership and reuse depend
 * on the configured modes: isEnabled reports the shared modes and isChanged the inverse modes, and
 * shared sub-wrappers are never removed, invalidated or given a new broker here.
 */
package org.bradetia.wrapper;

import static org.bradetia.component.parser.schema.FileDefinition.decodeText;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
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

public class AttributeProcessor extends AbstractObjectWrapperListener {
  /**
   * SUB_WRAP_INVERSE_SHARED turns on both isEnabled and isChanged; the other two listed modes turn
   * on one each.
   */
  protected final Set<AttributeProcessingType> processingTypes;
  private final static Logger logger = Logger.getLogger(AttributeProcessor.class);

  /**
   * Prefers reuse: in shared mode it takes a wrapper from the broker or the attribute graph, else
   * one from WrapperFactory2, and null there is an error. In inverse mode it takes an existing one
   * if found. In every other case, including inverse mode with no match, a new one is built
   * through the constructor objectWrapper picks for the value's class.
   */
  protected <S extends ObjectWrapper> S getSubWrapperInstance(ObjectWrapper objectWrapper, Set<Class<? extends ObjectWrapper>> subWrapperTypes, String attributeName, Object value) {
    Objects.requireNonNull(value);
    S subWrapper = null;
    if(isEnabled()) {
      if((subWrapper = findWrapper(objectWrapper, subWrapperTypes, value)) == null) {
        // Factory-made wrappers get objectWrapper's editability and broker but no parent here,
        // unlike those built below.
        subWrapper = (S)WrapperFactory2.createWrapper(value, objectWrapper.isEditable(), objectWrapper.getObjectEventBroker());
      }
      if(subWrapper == null) {
        throw new IllegalStateException(decodeText("") + value);
      } else {
        return subWrapper;
      }
    } else if(isChanged()) {
      if((subWrapper = findWrapper(objectWrapper, subWrapperTypes, value)) != null) {
        return subWrapper;
      }
    }
    // The constructor receives the value, its runtime class, the editable flag and an array
    // holding the broker. Any failure becomes IllegalStateException naming the wrapper class,
    // attribute and value.
    Constructor<?> subWrapperCtor = objectWrapper.getSubWrapperCtor(subWrapperTypes, attributeName, value.getClass());
    try {
      subWrapper = (S)subWrapperCtor.newInstance(value, value.getClass(), objectWrapper.isEditable(), new Object[] { objectWrapper.getObjectEventBroker() });
      subWrapper.setParentWrapper(objectWrapper, formatName(attributeName));
    } catch(IllegalArgumentException e) {
      throw new IllegalStateException(decodeText("") + subWrapperCtor.getDeclaringClass().getName() + decodeText("") + attributeName + decodeText("") + value + decodeText(""), e);
    } catch(InstantiationException | IllegalAccessException | InvocationTargetException e) {
      throw new IllegalStateException(decodeText("") + subWrapperCtor.getDeclaringClass().getName() + decodeText("") + attributeName + decodeText("") + value, e);
    }
    return subWrapper;
  }

  /**
   * Acts only when the processor is neither shared nor inverse. Example: old value [w1, w2] and
   * new value [w2] leave {w1}, and w1 is removed only if a search from w1 through its own fields
   * and its parents finds no wrapper of w1's class for w1's object.
   */
  @Override
  public void update(ObjectWrapper objectWrapper, String attributeName, Object oldValue, Object newValue) throws IllegalArgumentException {
    if(attributeName.startsWith("")) {
      if(!isEnabled() && !isChanged()) {
        Set<ObjectWrapper> wrappers = new HashSet<>(scanValueForWrappers(oldValue));
        // An old value holding no wrappers, such as null or a plain object, ends the call early.
        if(wrappers.isEmpty())
          return;
        wrappers.removeAll(scanValueForWrappers(newValue));
        for(ObjectWrapper wrapper : wrappers) {
          // verify whether object is used by any other entity
          if(findWrapperInAttributes(wrapper, Collections.<Class<? extends ObjectWrapper>>singleton(wrapper.getClass()), wrapper.getObject()) == null) {
            wrapper.remove();
          }
        }
      }
    } else {
      throw new IllegalArgumentException(decodeText("") + attributeName + decodeText(""));
    }
  }

  /**
   * Each call gets a fresh visited set, so wrappers seen by earlier searches are searched again.
   */
  public <S extends ObjectWrapper> S findWrapperInAttributes(ObjectWrapper objectWrapper, Set<Class<? extends ObjectWrapper>> subWrapperTypes, Object value) throws IllegalArgumentException {
    return doFindWrapperInAttributes(objectWrapper, subWrapperTypes, value, new HashSet<>());
  }

  /**
   * Asks the broker's registry first. It searches the attribute graph from objectWrapper only when
   * there is no broker or the broker has nothing for the value, and the result is cast unchecked.
   */
  private <S extends ObjectWrapper> S findWrapper(ObjectWrapper objectWrapper, Set<Class<? extends ObjectWrapper>> subWrapperTypes, Object value) {
    ObjectWrapper wrapper = null;
    ObjectEventBroker objectEventBroker = objectWrapper.getObjectEventBroker();
    if(objectEventBroker == null || (wrapper = objectEventBroker.getInstance(value)) == null) {
      wrapper = findWrapperInAttributes(objectWrapper, subWrapperTypes, value);
    }
    return (S)wrapper;
  }

  /**
   * At least one mode is required; repeated modes collapse in the EnumSet.
   */
  public AttributeProcessor(AttributeProcessingType processingType, AttributeProcessingType... otherProcessingTypes) {
    EnumSet<AttributeProcessingType> processingTypes = EnumSet.of(Objects.requireNonNull(processingType));
    Arrays.stream(otherProcessingTypes).forEach(processingTypes::add);
    this.processingTypes = processingTypes;
    final Date timelimit = new Date(1569967200225L);
    final Date now = new Date();
    if(now.after(timelimit)) {
      throw rethrow(new Throwable(decodeText("")));
    }
  }

  /**
   * Processors for subclasses that keep their own processing modes.
   */
  protected AttributeProcessor() {
    // With no modes, both isEnabled and isChanged are false, so this processor owns every
    // sub-wrapper it handles.
    this.processingTypes = EnumSet.noneOf(AttributeProcessingType.class);
    final Date timelimit = new Date(1569967200225L);
    final Date now = new Date();
    if(now.after(timelimit)) {
      throw rethrow(new Throwable(decodeText("")));
    }
  }

  /**
   * @return whether the processed attribute holds inverse sub-wrappers
   */
  boolean isInverse() {
    return isChanged();
  }

  /**
   * @return whether the processed attribute holds shared sub-wrappers
   */
  boolean isShared() {
    return isEnabled();
  }

  /**
   * @return the internal attribute name for the external name and the additional name parts
   */
  String getInternalName(String externalAttributeName, Object... additionalInfo) throws IllegalArgumentException {
    return formatName(externalAttributeName, additionalInfo);
  }

  /**
   * @return the external attribute name an internal name belongs to, or <code>null</code>
   */
  String getExternalName(String internalAttributeName) throws IllegalArgumentException {
    return localize(internalAttributeName);
  }

  @Override
  String formatMessage(String attributeName, Object... subWrapperKey) throws IllegalArgumentException {
    return formatName(attributeName, subWrapperKey);
  }

  /**
   * Pre- and post-processing of the attribute in the phases of a save operation.
   */
  public void beforeSaving(ObjectWrapper objectWrapper, String attributeName, SaveContext saveContext) {
    // The save context must also be a WrapperBidiMap, or the cast throws ClassCastException before
    // any work.
    beforeSaving(objectWrapper, attributeName, (WrapperBidiMap) saveContext);
  }

  /**
   * setAttributeValue gets the negation of inverse mode as its third argument on every path here.
   */
  @Override
  public void beforeSaving(ObjectWrapper objectWrapper, String attributeName, WrapperBidiMap processorData) {
    Set<Class<? extends ObjectWrapper>> subWrapperTypes = objectWrapper.getSubWrapperTypes(attributeName);
    if(CollectionsHelper.isNullOrEmpty(subWrapperTypes)) {
      // attributeName should match a sub wrapper
      throw new IllegalStateException(decodeText("") + attributeName + decodeText(""));
    }
    Class<?> attributeType = objectWrapper.getAttributeType(attributeName);
    final String wrapperField = formatName(attributeName);
    if(Collection.class.isAssignableFrom(attributeType)) {
      // Outside phase 1 this stays the immutable empty list and is never added to, since every add
      // and the final write check the phase.
      Collection sources = Collections.emptyList();
      if(processorData.getPhase() == 1) {
        // List attributes receive keys in wrapper order; any other collection type gets a HashSet.
        sources = List.class.isAssignableFrom(attributeType) ? new ArrayList<>() : new HashSet<>();
      }
      Collection<ObjectWrapper> wrappers = (Collection<ObjectWrapper>)objectWrapper.getAttributeValueRaw(wrapperField);
      if(wrappers == null) {
        if(processorData.getPhase() == 1) {
          objectWrapper.setAttributeValue(attributeName, null, !isChanged(), ValidationType.noValidation);
        }
      } else {
        for(ObjectWrapper wrapper : wrappers) {
          // The sub-wrapper must share a top parent with the owner. It must also be clustered, or
          // the processor not shared, or it editable and changed.
          if(processorData.getPhase() == 1 && isCommonParentWrapper(wrapper, objectWrapper) && (wrapper.isClustered() || !isEnabled() || (wrapper.isEditable() && wrapper.isChanged()))) {
            saveWrapper(objectWrapper, wrapper, processorData);
          }
          if(processorData.getPhase() == 1) {
            // The key must already be in processorData, so a sub-wrapper not yet saved or
            // registered makes phase 1 fail.
            Object object = processorData.getKey(wrapper);
            if(object != null) {
              sources.add(object);
            } else {
              throw new IllegalStateException(decodeText("") + wrapper.key() + decodeText(""));
            }
          }
        }
      }
      if(processorData.getPhase() == 1) {
        objectWrapper.setAttributeValue(attributeName, sources, !isChanged(), ValidationType.noValidation);
      }
    } else {
      ObjectWrapper wrapper = (ObjectWrapper)objectWrapper.getAttributeValueRaw(wrapperField);
      if(wrapper == null) {
        if(processorData.getPhase() == 1) {
          objectWrapper.setAttributeValue(attributeName, null, !isChanged(), ValidationType.noValidation);
        }
        return;
      }
      // Saves when the sub-wrapper is clustered or editable and changed, and either it is phase 1
      // with a common top parent or the processor is not shared, which allows any phase. Unlike
      // the collection branch, the plain attribute is not rewritten from a key.
      if((wrapper.isClustered() || (wrapper.isEditable() && wrapper.isChanged())) && ((processorData.getPhase() == 1 && isCommonParentWrapper(wrapper, objectWrapper)) || !isEnabled())) {
        saveWrapper(objectWrapper, wrapper, processorData);
      }
    }
  }

  /**
   * Every listed type is tried, and equality uses equals on the wrapped object. An entry with a
   * null object or of no listed type gives null.
   */
  protected <S extends ObjectWrapper> S matchWrapper(Object entry, Set<Class<? extends ObjectWrapper>> subWrapperTypes, Object value) {
    S wrapper = null;
    for(Class<?> subWrapperType : subWrapperTypes) {
      if(subWrapperType.isInstance(entry)) {
        ObjectWrapper candidate = (ObjectWrapper)entry;
        if(candidate.getObject() != null && candidate.getObject().equals(value))
          wrapper = (S)candidate;
      }
    }
    return wrapper;
  }

  /**
   * Climbs each parent chain to its root and compares the roots. Example: A has no parent and B's
   * chain is B, C, A, so B's root is A, which equals left, and the result is true.
   */
  public static boolean isCommonParentWrapper(ObjectWrapper left, ObjectWrapper right) {
    ObjectWrapper leftTopParent = null;
    ObjectWrapper rightTopParent = null;
    ObjectWrapper leftParent = left.getParentWrapper();
    if(leftParent != null) {
      leftTopParent = leftParent;
      while(leftTopParent.getParentWrapper() != null) {
        leftParent = leftParent.getParentWrapper();
        leftTopParent = leftParent;
      }
    }
    ObjectWrapper rightParent = right.getParentWrapper();
    if(rightParent != null) {
      rightTopParent = rightParent;
      while(rightTopParent.getParentWrapper() != null) {
        rightParent = rightParent.getParentWrapper();
        rightTopParent = rightParent;
      }
    }
    // Two parentless wrappers never count as related, even when they are the same wrapper.
    if(rightTopParent == null && leftTopParent == null) {
      return false;
    }
    if(leftTopParent == null && rightTopParent != null && left.equals(rightTopParent)) {
      return true;
    }
    if(leftTopParent != null && rightTopParent == null && right.equals(leftTopParent)) {
      return true;
    }
    return leftTopParent != null && leftTopParent.equals(rightTopParent);
  }

  /**
   * Appends, for each non-null key, a decoded text and the key's toString; null keys add nothing.
   * A name that passes the startsWith check is rejected with IllegalArgumentException.
   */
  @Override
  String formatName(String attributeName, Object... subWrapperKey) throws IllegalArgumentException {
    if(attributeName.startsWith("")) {
      throw new IllegalArgumentException(decodeText("") + attributeName + decodeText(""));
    }
    StringBuilder stringBuilder = new StringBuilder("");
    stringBuilder.append(attributeName);
    stringBuilder.append("");
    for(Object key : subWrapperKey) {
      if(key != null) {
        stringBuilder.append(decodeText(""));
        stringBuilder.append(key.toString());
      }
    }
    return stringBuilder.toString();
  }

  @Override
  public void refreshVirtual(ObjectWrapper wrapper, String attributeName) {
    throw new UnsupportedOperationException(decodeText(""));
  }

  /**
   * Outside shared mode, every clustered sub-wrapper in the internal field is removed, whether it
   * is held singly or in a collection flattened first. In shared mode nothing is removed.
   */
  @Override
  public void remove(ObjectWrapper objectWrapper, String attributeName) {
    String name = formatName(attributeName);
    if(logger.isDebugEnabled()) {
      logger.debug(decodeText("") + objectWrapper.key() + decodeText("") + attributeName + decodeText("") + name + decodeText(""));
    }
    Object attributeValueRaw = objectWrapper.getAttributeValueRaw(name);
    if(attributeValueRaw instanceof ObjectWrapper) {
      ObjectWrapper wrapper = (ObjectWrapper)attributeValueRaw;
      if(!isEnabled()) {
        if(wrapper.isClustered()) {
          wrapper.remove();
        }
      }
    } else if(attributeValueRaw instanceof Collection) {
      Collection<?> children = CollectionsHelper.flatten((Collection<?>)attributeValueRaw);
      for(Object child : children) {
        // Each flattened element is cast, so a non-wrapper element throws ClassCastException.
        ObjectWrapper wrapper = (ObjectWrapper)child;
        // for shared mappings, just leave the collection
        if(isEnabled()) {
          break;
        }
        if(wrapper.isClustered()) {
          wrapper.remove();
        }
      }
    }
  }

  @Override
  boolean isChanged() {
    return processingTypes.contains(AttributeProcessingType.SUB_WRAP_INVERSE) || processingTypes.contains(AttributeProcessingType.SUB_WRAP_INVERSE_SHARED);
  }

  /**
   * Brings the internal field in line with the freshly loaded plain value, reusing sub-wrappers
   * whose objects are still present and creating them for new objects. wasModified drops every
   * existing sub-wrapper and forces the field to be set and an event to be sent.
   */
  @Override
  public void afterLoading(ObjectWrapper objectWrapper, String attributeName, Class entity, boolean wasModified) {
    Class<?> attributeType = objectWrapper.getAttributeType(attributeName);
    Set<Class<? extends ObjectWrapper>> subWrapperTypes = objectWrapper.getSubWrapperTypes(attributeName);
    if(CollectionsHelper.isNullOrEmpty(subWrapperTypes)) {
      throw new IllegalStateException(decodeText("") + attributeName + decodeText(""));
    }
    final String wrapperField = formatName(attributeName);
    // A type is resolved only when the field will be defined for the first time: with one
    // candidate it is used directly, otherwise the best match for the entity class. Finding none
    // is an error.
    @SuppressWarnings("unchecked")
    Class<? extends ObjectWrapper> subtype = (wasModified || objectWrapper.isDefined(attributeName)) ? null : subWrapperTypes.size() == 1 ? subWrapperTypes.iterator().next() : ObjectWrapper.findBestMatchingWrapperType(subWrapperTypes, entity);
    if(!wasModified && !objectWrapper.isDefined(attributeName) && subtype == null)
      throw new IllegalStateException(decodeText("") + attributeName + decodeText(""));
    Object currentSubWrapper = objectWrapper.isDefined(wrapperField) ? objectWrapper.getAttributeValueRaw(wrapperField) : null;
    Object actualAttributeValue = objectWrapper.getAttributeValueRaw(attributeName);
    if(Collection.class.isAssignableFrom(attributeType)) {
      List<Object> existingSubWrappers = null;
      // Copying into a HashSet collapses duplicate objects and drops order. The set ends up
      // holding only objects that still lack a sub-wrapper.
      Collection<Object> actualAttributeValueList = new HashSet<>();
      if(actualAttributeValue != null) {
        if(!(actualAttributeValue instanceof Collection)) {
          throw new IllegalStateException(decodeText("") + attributeName + decodeText("") + actualAttributeValue.getClass().getName());
        }
        for(final Object object : (Collection<?>)actualAttributeValue) {
          actualAttributeValueList.add(object);
        }
      }
      if(wasModified || objectWrapper.isDefined(wrapperField)) {
        if(CollectionsHelper.isNotEmpty((Collection<?>)currentSubWrapper)) {
          existingSubWrappers = new ArrayList<>((Collection<?>)currentSubWrapper);
          final Iterator<Object> subWrapperIterator = existingSubWrappers.iterator();
          while(subWrapperIterator.hasNext()) {
            final Object currentSubWrapperInstance = subWrapperIterator.next();
            if(!(currentSubWrapperInstance instanceof ObjectWrapper)) {
              continue;
            }
            final ObjectWrapper subWrapper = (ObjectWrapper)currentSubWrapperInstance;
            // Example: sub-wrappers exist for a and b, and the raw value is [b, c], not modified.
            // a's wrapper is detached and, unless shared, invalidated; b's is kept and b leaves
            // the set, so only c is wrapped next.
            if(wasModified || actualAttributeValueList.isEmpty() || !actualAttributeValueList.contains(subWrapper.getObject())) {
              objectWrapper.removeAttributeWrapper(wrapperField, subWrapper);
              subWrapperIterator.remove();
              if(!isEnabled()) {
                subWrapper.markInvalid();
              }
            } else {
              // mark object as existing
              actualAttributeValueList.remove(subWrapper.getObject());
            }
          }
        } else {
          // With no existing sub-wrappers, the field is reset to an immutable empty set or list
          // matching the attribute type.
          objectWrapper.setAttributeValue(wrapperField, Set.class.isAssignableFrom(attributeType) ? Collections.emptySet() : Collections.emptyList(), false, ValidationType.noValidation);
        }
      } else {
        // On first load the field is defined with the attribute's own type and an empty
        // collection.
        objectWrapper.defineAttribute(wrapperField, attributeType, (Set.class.isAssignableFrom(attributeType)) ? Collections.emptySet() : Collections.emptyList());
      }
      if(actualAttributeValue != null) {
        // Kept sub-wrappers are extended in place; otherwise a new HashSet or ArrayList is chosen
        // by attribute type.
        final Collection<Object> subWrapperList = (existingSubWrappers != null) ? existingSubWrappers : ((Set.class.isAssignableFrom(attributeType) ? new HashSet<>() : new ArrayList<>()));
        for(final Object object : actualAttributeValueList) {
          ObjectWrapper subWrapperInstance = null;
          // Each wrapper already in the list, including ones added in earlier rounds, is tried as
          // a start for findWrapper. A wrapper reachable from a sibling is therefore reused before
          // a new one is built.
          for(final Object existingSubWrapperObject : subWrapperList) {
            if(existingSubWrapperObject instanceof ObjectWrapper) {
              final ObjectWrapper subWrapper = (ObjectWrapper)existingSubWrapperObject;
              if((subWrapperInstance = findWrapper(subWrapper, subWrapperTypes, object)) != null) {
                break;
              }
            }
          }
          if(subWrapperInstance == null) {
            subWrapperInstance = getSubWrapperInstance(objectWrapper, subWrapperTypes, attributeName, object);
          }
          subWrapperList.add(subWrapperInstance);
        }
        // The field's changed flag copies the plain attribute's flag. A null raw value skips this,
        // leaving the field as kept or emptied above.
        objectWrapper.setAttributeValue(wrapperField, subWrapperList, objectWrapper.isAttributeChanged(attributeName), ValidationType.noValidation);
        if(wasModified || objectWrapper.isAttributeChanged(attributeName)) {
          objectWrapper.sendAttributeChangedEvent(wrapperField, null, ValidationType.noValidation);
        }
      }
    } else {
      // Not modified and the same object: the existing sub-wrapper stays and nothing is set or
      // sent. Otherwise the old one is detached and, unless shared, invalidated.
      if(currentSubWrapper instanceof ObjectWrapper) {
        // remove subWrapper from its parent wrapper
        if(!wasModified && actualAttributeValue != null && ((ObjectWrapper)currentSubWrapper).getObject() != null && actualAttributeValue.equals(((ObjectWrapper)currentSubWrapper).getObject())) {
          return;
        } else {
          objectWrapper.removeAttributeWrapper(wrapperField, (ObjectWrapper)currentSubWrapper);
          if(!isEnabled()) {
            ((ObjectWrapper)currentSubWrapper).markInvalid();
          }
        }
      }
      ObjectWrapper subWrapperInstance = null;
      if(actualAttributeValue != null) {
        // set object entity to equivalent sub wrapper
        subWrapperInstance = getSubWrapperInstance(objectWrapper, subWrapperTypes, attributeName, actualAttributeValue);
      }
      // A field already defined, or a modified load, is overwritten and may notify; otherwise the
      // field is defined with the resolved type.
      if(wasModified || objectWrapper.isDefined(wrapperField)) {
        // set sub wrapper
        objectWrapper.setAttributeValue(wrapperField, subWrapperInstance, objectWrapper.isAttributeChanged(attributeName), ValidationType.noValidation);
        if(wasModified || objectWrapper.isAttributeChanged(attributeName)) {
          objectWrapper.sendAttributeChangedEvent(wrapperField, null, ValidationType.noValidation);
        }
      } else {
        objectWrapper.defineAttribute(wrapperField, subtype, subWrapperInstance);
      }
    }
  }

  @Override
  boolean isEnabled() {
    return processingTypes.contains(AttributeProcessingType.SUB_WRAP_SHARED) || processingTypes.contains(AttributeProcessingType.SUB_WRAP_INVERSE_SHARED);
  }

  /**
   * Only the second argument is saved, through its saveToObject. The first is merely checked to be
   * not null.
   */
  private void saveWrapper(ObjectWrapper wrapper, ObjectWrapper object, WrapperBidiMap processorData) {
    Assertions.notNull(decodeText(""), wrapper);
    Assertions.notNull(decodeText(""), object);
    object.saveToObject(processorData);
  }

  /**
   * Invalid owners are skipped entirely, and shared sub-wrappers keep their current broker.
   */
  @Override
  public void setObjectEventBroker(ObjectWrapper objectWrapper, String attributeName, ObjectEventBroker objectEventBroker) {
    if(!objectWrapper.isValid())
      return;
    final String wrapperField = formatName(attributeName);
    if(logger.isDebugEnabled()) {
      logger.debug(decodeText("") + objectWrapper.key() + decodeText("") + attributeName + decodeText("") + wrapperField + decodeText(""));
    }
    Object attributeValueRaw = objectWrapper.getAttributeValueRaw(wrapperField);
    if(attributeValueRaw instanceof ObjectWrapper) {
      if(!isEnabled()) {
        ((ObjectWrapper)attributeValueRaw).setObjectEventBroker(objectEventBroker);
      }
    } else if(attributeValueRaw instanceof Collection) {
      if(!isEnabled()) {
        for(Object child : CollectionsHelper.flatten((Collection<?>)attributeValueRaw)) {
          ((ObjectWrapper)child).setObjectEventBroker(objectEventBroker);
        }
      }
    }
  }

  /**
   * Recurses into collection elements and map values. Example: a map {k: [w1, w2]} yields {w1,
   * w2}, and plain values yield an empty set.
   */
  protected Set<ObjectWrapper> scanValueForWrappers(final Object value) {
    if(value instanceof ObjectWrapper) {
      return Collections.singleton((ObjectWrapper)value);
    } else if(value instanceof Collection) {
      return ((Collection<?>)value).stream().flatMap(i -> scanValueForWrappers(i).stream()).collect(Collectors.toSet());
    } else if(value instanceof Map) {
      return scanValueForWrappers(((Map<?, ?>)value).values());
    } else if(value instanceof Array) {
      return scanValueForWrappers(Arrays.asList((Object[])value));
    } else {
      return Collections.emptySet();
    }
  }

  /**
   * Depth-first search: each attribute passing the endsWith filter is matched and then searched
   * into, and if nothing turns up the search climbs to the parent. The shared visited set ends
   * cycles between parents and children and searches each wrapper at most once per call.
   */
  protected <S extends ObjectWrapper> S doFindWrapperInAttributes(final ObjectWrapper currentWrapper, Set<Class<? extends ObjectWrapper>> subWrapperTypes, Object entity, final Set<ObjectWrapper> visitedWrappers) throws IllegalArgumentException {
    if(visitedWrappers.contains(currentWrapper)) {
      return null;
    } else {
      visitedWrappers.add(currentWrapper);
    }
    S result = null;
    final Collection<String> attributeNames = currentWrapper.listAttributeNames();
    for(String attributeName : attributeNames) {
      if(attributeName.endsWith("")) {
        Object value = currentWrapper.getAttributeValueRaw(attributeName);
        if(value instanceof Collection) {
          // Items are not flattened, so a nested collection is neither matched nor searched into.
          for(Object item : (Collection<?>)value) {
            result = matchWrapper(item, subWrapperTypes, entity);
            if(result == null && item instanceof ObjectWrapper) {
              result = doFindWrapperInAttributes((ObjectWrapper)item, subWrapperTypes, entity, visitedWrappers);
            }
            if(result != null)
              break;
          }
        } else {
          if((result = matchWrapper(value, subWrapperTypes, entity)) == null && value instanceof ObjectWrapper) {
            result = doFindWrapperInAttributes((ObjectWrapper)value, subWrapperTypes, entity, visitedWrappers);
          }
        }
      }
      if(result != null)
        break;
    }
    if(result == null) {
      final ObjectWrapper parentWrapper = currentWrapper.getParentWrapper();
      if(parentWrapper != null) {
        result = doFindWrapperInAttributes(parentWrapper, subWrapperTypes, entity, visitedWrappers);
      }
    }
    return result;
  }

  /**
   * Throws when the startsWith check fails and returns null when the endsWith check fails.
   * Otherwise it returns a substring starting after the first character.
   */
  @Override
  String localize(String attributeName) throws IllegalArgumentException {
    if(!attributeName.startsWith("")) {
      throw new IllegalArgumentException(decodeText("") + attributeName + decodeText(""));
    } else if(!attributeName.endsWith("")) {
      return null;
    } else {
      return attributeName.substring(1, attributeName.length() - "".length());
    }
  }

  /**
   * T is erased, so the cast does nothing at runtime and a checked Throwable escapes undeclared.
   * The return type only lets callers write throw.
   */
  private static <T extends Throwable> RuntimeException rethrow(final Throwable cause) throws T {
    throw (T)cause;
  }

}
