package org.bradetia.jeb;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.POID;

/**
 * A unit of objects of the object store: one key object (e.g. a project's or a product's object)
 * with the objects clustered with it, plus the proxies that stand for objects held elsewhere.
 * ObjectSets are created by an {@link ObjectSetRegistry}, which finds objects across its sets.
 * An ObjectSet can be written to and read from XML ({@link #save(OutputStream)},
 * {@link #load(ObjectSetRegistry, InputStream)}).
 * <p>
 * Stand-in for the object store (early-bound objects) that is not available here.
 */
public class ObjectSet {

    /** Operation mode of an ObjectSet. */
    public enum OpMode {
        /** objects are created and changed in place */
        DEFAULT,
        /** the set holds the original data read from a source */
        ORIGINAL,
        /** the set holds a copy of data that is kept elsewhere */
        REPLICA
    }

    /** How object versions are numbered. */
    public enum VersioningModel {
        /** versions are identified by time stamps */
        DEFAULT
    }

    private final ObjectSetRegistry registry;
    private final String name;
    private final String rcid;
    private final OpMode opMode;
    private final VersioningModel versioningModel;

    private final Map<POID, EarlyBoundObject> content = new LinkedHashMap<>();
    private final Map<POID, EarlyBoundObject> proxies = new LinkedHashMap<>();
    private final Set<BoundObjectInstance> keySet = new LinkedHashSet<>();
    private boolean removed;

    ObjectSet(ObjectSetRegistry registry, String name, String rcid, OpMode opMode, VersioningModel versioningModel) {
        this.registry = registry;
        this.name = name;
        this.rcid = rcid;
        this.opMode = opMode;
        this.versioningModel = versioningModel;
    }

    public String getName() {
        return name;
    }

    public String getRCID() {
        return rcid;
    }

    OpMode getOpMode() {
        return opMode;
    }

    VersioningModel getVersioningModel() {
        return versioningModel;
    }

    public ObjectSetRegistry getRegistry() {
        return registry;
    }

    /**
     * @return the loader that resolves proxies of this set: objects of the registry first, then
     * the loader plugged into the registry
     */
    public ObjectLoader getObjectLoader() {
        return registry.getObjectLoader();
    }

    boolean isRemoved() {
        return removed;
    }

    /**
     * @return the objects of this set (without proxies), in the order they were added
     */
    public synchronized Collection<EarlyBoundObject> getContent() {
        return Collections.unmodifiableList(new ArrayList<>(content.values()));
    }

    /**
     * @return the proxies of this set
     */
    synchronized Collection<EarlyBoundObject> getProxies() {
        return Collections.unmodifiableList(new ArrayList<>(proxies.values()));
    }

    /**
     * @return the objects of this set that are of the given type (without proxies)
     */
    public synchronized <T> List<T> getExtent(Class<T> type) {
        List<T> result = new ArrayList<>();
        for (EarlyBoundObject o : content.values()) {
            if (type.isInstance(o)) {
                result.add(type.cast(o));
            }
        }
        return result;
    }

    /**
     * @return the (live, changeable) set of key objects
     */
    public Set<BoundObjectInstance> getKeySet() {
        return keySet;
    }

    public synchronized void setKeySet(Set<? extends BoundObjectInstance> keys) {
        keySet.clear();
        if (keys != null) {
            keySet.addAll(keys);
        }
    }

    public boolean isKeyObject(BoundObjectInstance object) {
        return object != null && keySet.contains(object);
    }

    /**
     * @return true if the object lives in an ObjectSet whose key object is another object
     */
    public static boolean isClustered(BoundObjectInstance object) {
        ObjectSet os = object == null ? null : object.getObjectSet();
        return os != null && !os.keySet.isEmpty() && !os.keySet.contains(object);
    }

    /**
     * @return a new set with the objects of the collection, where every other version of the
     * given object (same {@link POID#maskVKey()}) is replaced by it; the object is added if the
     * collection has no version of it
     */
    public static Set<BoundObjectInstance> updateObjectsCollection(Collection<? extends BoundObjectInstance> objects,
                                                                    BoundObjectInstance object) {
        Set<BoundObjectInstance> result = new LinkedHashSet<>();
        POID key = object.getPOID().maskVKey();
        boolean added = false;
        if (objects != null) {
            for (BoundObjectInstance o : objects) {
                if (o != null && o.getPOID() != null && key.equals(o.getPOID().maskVKey())) {
                    if (!added) {
                        result.add(object);
                        added = true;
                    }
                } else {
                    result.add(o);
                }
            }
        }
        if (!added) {
            result.add(object);
        }
        return result;
    }

    /**
     * Adds a newly created object (or proxy) to this set and its registry. For the object store
     * implementation.
     *
     * @throws IllegalStateException if the set holds another object with the same POID or was removed
     */
    public synchronized void add(EarlyBoundObject object) {
        if (removed) {
            throw new IllegalStateException("ObjectSet " + name + " was removed");
        }
        if (object.isProxy()) {
            if (proxies.putIfAbsent(object.getPOID(), object) != null) {
                throw new IllegalStateException("ObjectSet " + name + " has already a proxy for " + object.getPOID());
            }
        } else {
            if (content.putIfAbsent(object.getPOID(), object) != null) {
                throw new IllegalStateException("ObjectSet " + name + " has already an object " + object.getPOID());
            }
        }
        registry.register(object);
    }

    /**
     * Takes an object out of this set and its registry. For the object store implementation;
     * callers use {@link EarlyBoundObject#remove()}.
     */
    public synchronized void discard(EarlyBoundObject object) {
        boolean found = object.isProxy() ? proxies.remove(object.getPOID(), object) : content.remove(object.getPOID(), object);
        keySet.remove(object);
        if (found) {
            registry.unregister(object);
        }
    }

    /**
     * @return the object of this set (not a proxy) with exactly this POID, or null
     */
    public synchronized EarlyBoundObject getObject(POID poid) {
        return content.get(poid);
    }

    /**
     * @return the proxy of this set for the POID, or null
     */
    public synchronized EarlyBoundObject getProxy(POID poid) {
        return proxies.get(poid);
    }

    /**
     * Removes this set with all its objects from its registry.
     *
     * @throws IllegalStateException if the set was removed before
     */
    public synchronized void remove() {
        if (removed) {
            throw new IllegalStateException("ObjectSet " + name + " was already removed");
        }
        for (EarlyBoundObject o : content.values()) {
            registry.unregister(o);
        }
        for (EarlyBoundObject o : proxies.values()) {
            registry.unregister(o);
        }
        registry.unregister(this);
        removed = true;
    }

    /**
     * Writes this set (key objects, objects with POID, committed state and attributes, proxies)
     * as XML.
     */
    public void save(OutputStream out) throws IOException {
        ObjectSetXml.write(this, out);
    }

    /**
     * Reads a set written by {@link #save(OutputStream)} into a new ObjectSet of the registry.
     * References to objects that are not in the file become proxies.
     */
    public static ObjectSet load(ObjectSetRegistry registry, InputStream in) throws IOException {
        return ObjectSetXml.read(registry, in);
    }

    @Override
    public String toString() {
        return "ObjectSet " + name + " (" + rcid + ")";
    }
}
