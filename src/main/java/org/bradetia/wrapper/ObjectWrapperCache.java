package org.bradetia.wrapper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.ObjectInstance;
import org.bradetia.binding.POID;

/**
 * Cache of object wrappers by their {@link ObjectWrapper#key() key}. A wrapped object, a
 * {@link POID} or a key finds its wrapper; POIDs are looked up in their version independent
 * {@link POID#maskVKey() maskVKey()} form, which is the key of a persistent wrapper.
 * <p>
 * Wrappers are held weakly, so an unused wrapper can be collected. While changed entries are locked
 * (see {@link #setChangedEntriesLocked(boolean)}) a changed wrapper is also held strongly, so its
 * unsaved changes cannot get lost; {@link #cleanHardReferences()} releases the strong references
 * of wrappers that are no longer changed.
 * <p>
 * The cache follows key changes of its wrappers through the listeners it hands out
 * ({@link #getNameChangeListener()}, {@link #getChangedListener()}), which a wrapper registers
 * when it is put into the cache.
 *
 * @param <K> the key type
 * @param <W> the wrapper type
 */
public class ObjectWrapperCache<K, W extends ObjectWrapper> {

    private static final Logger log = Logger.getLogger(ObjectWrapperCache.class);

    private final Map<Object, WeakReference<W>> cache = new HashMap<>();
    private final Set<W> hardReferences = new LinkedHashSet<>();
    private boolean changedEntriesLocked;

    protected ObjectNameChangeListener nameChangeListener;
    protected ObjectChangedListener changedListener;

    /**
     * Moves the wrapper of a renamed object to its new key.
     */
    protected class OWCNameChangeListener implements ObjectNameChangeListener {

        protected OWCNameChangeListener() {
        }

        @Override
        public void valueChanged(ObjectNameChangeEvent ev) {
            ObjectWrapper wrapper = ev.getWrapper();
            if (wrapper == null) {
                return;
            }
            Object oldKey = (ev.getOldPOID() == null) ? null : ev.getOldPOID().maskVKey();
            rekey(oldKey, wrapper);
        }
    }

    /**
     * Moves the wrapper of a changed (saved) object to its new key.
     */
    protected class OWCChangeListener implements ObjectChangedListener {

        protected OWCChangeListener() {
        }

        @Override
        public void objectChanged(ObjectChangedEvent ev) {
            ObjectWrapper wrapper = ev.getWrapper();
            if (wrapper == null) {
                return;
            }
            Object oldKey = ev.getOldKey();
            if (oldKey instanceof POID) {
                oldKey = ((POID) oldKey).maskVKey();
            }
            rekey(oldKey, wrapper);
        }
    }

    /**
     * The wrapper is taken from under the old key (if it is cached there) and put under its current
     * key.
     */
    @SuppressWarnings("unchecked")
    private synchronized void rekey(Object oldKey, ObjectWrapper wrapper) {
        Object newKey = wrapper.key();
        boolean wasCached = containsValue((W) wrapper);
        if (oldKey != null && !oldKey.equals(newKey)) {
            W cached = get(oldKey);
            if (cached == wrapper) {
                cache.remove(oldKey);
            }
        }
        if (get(newKey) == null && wasCached) {
            cache.put(newKey, new WeakReference<>((W) wrapper));
        }
    }

    private boolean containsValue(W wrapper) {
        for (WeakReference<W> ref : cache.values()) {
            if (ref.get() == wrapper) {
                return true;
            }
        }
        return false;
    }

    private W get(Object key) {
        WeakReference<W> ref = cache.get(key);
        return (ref == null) ? null : ref.get();
    }

    /**
     * Normalizes a lookup argument to a key: a POID to its maskVKey() form, a model object to the
     * maskVKey() form of its POID, a wrapper to its key; anything else is a key as it is.
     */
    protected Object toKey(Object keyOrObject) {
        if (keyOrObject instanceof POID) {
            return ((POID) keyOrObject).maskVKey();
        }
        if (keyOrObject instanceof ObjectWrapper) {
            return ((ObjectWrapper) keyOrObject).key();
        }
        if (keyOrObject instanceof ObjectInstance && ((ObjectInstance) keyOrObject).getPOID() != null) {
            return ((ObjectInstance) keyOrObject).getPOID().maskVKey();
        }
        return keyOrObject;
    }

    /**
     * Puts the wrapper into the cache under its key; a changed wrapper is held strongly while changed
     * entries are locked.
     */
    public synchronized void addInstance(W wrapper) {
        Objects.requireNonNull(wrapper, "wrapper");
        cache.put(wrapper.key(), new WeakReference<>(wrapper));
        if (changedEntriesLocked && wrapper.isChanged()) {
            hardReferences.add(wrapper);
        }
        if (log.isDebugEnabled()) {
            log.debug("cached wrapper " + wrapper.key());
        }
    }

    /**
     * @param keyOrObject a key, a {@link POID}, a model object or a wrapped object
     * @return the cached wrapper, or <code>null</code> if there is none
     */
    public synchronized W getInstance(Object keyOrObject) {
        if (keyOrObject == null) {
            return null;
        }
        W wrapper = get(toKey(keyOrObject));
        if (wrapper == null && !(keyOrObject instanceof POID) && !(keyOrObject instanceof ObjectInstance)) {
            // a wrapper of a non-persistent object is found by the object it wraps
            for (W candidate : getAllCachedWrappers()) {
                if (candidate.getObject() == keyOrObject) {
                    return candidate;
                }
            }
        }
        return wrapper;
    }

    /**
     * Removes the wrapper cached under the key (or under the key of the given object or POID).
     *
     * @return the removed wrapper, or <code>null</code>
     */
    public synchronized W removeInstance(Object keyOrObject) {
        WeakReference<W> ref = cache.remove(toKey(keyOrObject));
        W wrapper = (ref == null) ? null : ref.get();
        if (wrapper != null) {
            hardReferences.remove(wrapper);
        }
        return wrapper;
    }

    /**
     * Moves the wrapper from the old key to the new one.
     *
     * @throws IllegalArgumentException if another wrapper is cached under the new key
     */
    public synchronized void updateKey(Object oldKey, Object newKey, W wrapper) throws IllegalArgumentException {
        Objects.requireNonNull(wrapper, "wrapper");
        Object nk = toKey(newKey);
        W other = get(nk);
        if (other != null && other != wrapper) {
            throw new IllegalArgumentException("cannot move wrapper " + wrapper + " to key " + nk + ": the key is used by " + other);
        }
        if (oldKey != null && get(toKey(oldKey)) == wrapper) {
            cache.remove(toKey(oldKey));
        }
        cache.put(nk, new WeakReference<>(wrapper));
    }

    /**
     * @return the live wrappers of the cache
     */
    public synchronized List<W> getAllCachedWrappers() {
        List<W> wrappers = new ArrayList<>();
        Iterator<WeakReference<W>> it = cache.values().iterator();
        while (it.hasNext()) {
            W wrapper = it.next().get();
            if (wrapper == null) {
                it.remove();
            } else if (!wrappers.contains(wrapper)) {
                wrappers.add(wrapper);
            }
        }
        return wrappers;
    }

    /**
     * @return the cached wrappers of objects of the type (or of its subtypes)
     */
    public List<W> getWrappersByObjectType(Class<?> objectType) {
        return getWrappersByObjectType(objectType, true, false);
    }

    /**
     * @param objectType the type of the wrapped objects
     * @param includeSubTypes whether wrappers of objects of subtypes are included
     * @param onlyChanged whether only changed wrappers are given
     * @return the cached wrappers of objects of the type, in no particular order
     */
    public List<W> getWrappersByObjectType(Class<?> objectType, boolean includeSubTypes, boolean onlyChanged) {
        List<W> result = new ArrayList<>();
        for (W wrapper : getAllCachedWrappers()) {
            Class<?> wrappedType = wrapper.getObjectClass();
            if (wrappedType == null) {
                continue;
            }
            boolean typeMatches = includeSubTypes ? objectType.isAssignableFrom(wrappedType) : objectType.equals(wrappedType);
            if (typeMatches && (!onlyChanged || wrapper.isChanged())) {
                result.add(wrapper);
            }
        }
        return result;
    }

    /**
     * While locked, changed wrappers are held strongly; unlocking releases all strong references.
     */
    public synchronized void setChangedEntriesLocked(boolean locked) {
        this.changedEntriesLocked = locked;
        if (!locked) {
            hardReferences.clear();
        } else {
            for (W wrapper : getAllCachedWrappers()) {
                if (wrapper.isChanged()) {
                    hardReferences.add(wrapper);
                }
            }
        }
    }

    /**
     * Releases the strong references of wrappers that are not changed (all of them while changed
     * entries are not locked).
     */
    public synchronized void cleanHardReferences() {
        if (!changedEntriesLocked) {
            hardReferences.clear();
            return;
        }
        hardReferences.removeIf(wrapper -> !wrapper.isValid() || !wrapper.isChanged());
    }

    /**
     * Holds the wrapper strongly while it is changed and changed entries are locked.
     */
    synchronized void wrapperChanged(W wrapper) {
        if (changedEntriesLocked && wrapper.isChanged() && containsValue(wrapper)) {
            hardReferences.add(wrapper);
        }
    }

    /**
     * Whether a wrapper moved from one POID to another.
     */
    protected boolean isPOIDChanged(POID oldPOID, POID newPOID) {
        return newPOID != null && !Objects.equals(oldPOID, newPOID);
    }

    /**
     * The listener a cached wrapper registers so that the cache follows its name changes.
     */
    protected ObjectNameChangeListener getNameChangeListener() {
        if (nameChangeListener == null) {
            nameChangeListener = new OWCNameChangeListener();
        }
        return nameChangeListener;
    }

    /**
     * The listener a cached wrapper registers so that the cache follows its key changes on saving.
     */
    protected ObjectChangedListener getChangedListener() {
        if (changedListener == null) {
            changedListener = new OWCChangeListener();
        }
        return changedListener;
    }
}
