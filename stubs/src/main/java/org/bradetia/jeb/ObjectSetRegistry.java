package org.bradetia.jeb;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.jeb.tgeb.EarlyBoundObjectTGEBImpl;

/**
 * A named registry of {@link ObjectSet}s: it creates the sets and finds objects by POID across
 * all of its sets. Registries are kept by name; the one fetched last is the current registry.
 * <p>
 * Stand-in for the object store (early-bound objects) that is not available here.
 */
public class ObjectSetRegistry {

    private static final Map<String, ObjectSetRegistry> REGISTRIES = new HashMap<>();

    private static ObjectSetRegistry current;

    private final String name;

    private final Map<String, ObjectSet> objectSets = new LinkedHashMap<>();

    /** registered objects (incl. proxies) by POID name */
    private final Map<String, List<EarlyBoundObject>> index = new HashMap<>();

    private ObjectSet defaultObjectSet;

    private ObjectLoader objectLoader;

    private int setCounter;

    private ObjectSetRegistry(String name) {
        this.name = name;
    }

    /**
     * @return the registry of the given name (created on first use); it becomes the current one
     */
    public static synchronized ObjectSetRegistry getInstance(String name) {
        ObjectSetRegistry registry = REGISTRIES.computeIfAbsent(name == null ? "" : name, ObjectSetRegistry::new);
        current = registry;
        return registry;
    }

    /**
     * @return the registry fetched last by {@link #getInstance(String)}, or the registry
     * "default" if there is none yet
     */
    public static synchronized ObjectSetRegistry getCurrentRegistry() {
        if (current == null) {
            current = REGISTRIES.computeIfAbsent("default", ObjectSetRegistry::new);
        }
        return current;
    }

    public String getName() {
        return name;
    }

    /**
     * Creates a new ObjectSet in this registry.
     *
     * @param implementation  implementation of the object store; only
     *                        {@link EarlyBoundObjectTGEBImpl#IMPLEMENTATION_NAME} exists
     * @param setName         name of the set; a name that is taken or that ends with '_' gets a
     *                        number appended to make it unique
     * @param opMode          operation mode
     * @param versioningModel versioning model
     * @param rcid            RCID of the objects of the set; null: none
     * @throws NoSuchImplementationException if the implementation is unknown
     * @throws JEBException                  if mode or versioning model are missing
     * @throws IOException                   not thrown by this in-memory implementation
     */
    public synchronized ObjectSet getInstance(String implementation, String setName, ObjectSet.OpMode opMode,
                                              ObjectSet.VersioningModel versioningModel, String rcid)
            throws NoSuchImplementationException, IOException, JEBException {
        if (!EarlyBoundObjectTGEBImpl.IMPLEMENTATION_NAME.equals(implementation)) {
            throw new NoSuchImplementationException("no object store implementation " + implementation);
        }
        if (opMode == null || versioningModel == null) {
            throw new JEBException("ObjectSet " + setName + ": operation mode and versioning model are required");
        }
        return newObjectSet(setName, opMode, versioningModel, rcid);
    }

    /**
     * @return the default ObjectSet of this registry (created on first use)
     */
    public synchronized ObjectSet getDefaultObjectSet() {
        if (defaultObjectSet == null || defaultObjectSet.isRemoved()) {
            defaultObjectSet = newObjectSet("default", ObjectSet.OpMode.DEFAULT, ObjectSet.VersioningModel.DEFAULT, null);
        }
        return defaultObjectSet;
    }

    synchronized ObjectSet newObjectSet(String setName, ObjectSet.OpMode opMode, ObjectSet.VersioningModel versioningModel, String rcid) {
        String base = setName == null ? "" : setName;
        String unique = base;
        if (base.isEmpty() || base.endsWith("_") || objectSets.containsKey(base)) {
            do {
                unique = base + (++setCounter);
            } while (objectSets.containsKey(unique));
        }
        ObjectSet os = new ObjectSet(this, unique, rcid, opMode, versioningModel);
        objectSets.put(unique, os);
        return os;
    }

    synchronized void unregister(ObjectSet os) {
        objectSets.remove(os.getName(), os);
    }

    synchronized void register(EarlyBoundObject object) {
        index.computeIfAbsent(object.getPOID().getName(), n -> new ArrayList<>()).add(object);
    }

    synchronized void unregister(EarlyBoundObject object) {
        List<EarlyBoundObject> list = index.get(object.getPOID().getName());
        if (list != null) {
            list.removeIf(o -> o == object);
            if (list.isEmpty()) {
                index.remove(object.getPOID().getName());
            }
        }
    }

    /**
     * @return all objects (including proxies) of this registry's sets that match the POID
     * ({@link POID#matches(POID)}: unset parts are wildcards)
     */
    public synchronized List<EarlyBoundObject> lookupAll(POID poid) {
        if (poid == null) {
            return Collections.emptyList();
        }
        List<EarlyBoundObject> result = new ArrayList<>();
        if (poid.getName().isEmpty()) {
            for (List<EarlyBoundObject> list : index.values()) {
                for (EarlyBoundObject o : list) {
                    if (poid.matches(o.getPOID())) {
                        result.add(o);
                    }
                }
            }
        } else {
            for (EarlyBoundObject o : index.getOrDefault(poid.getName(), Collections.emptyList())) {
                if (poid.matches(o.getPOID())) {
                    result.add(o);
                }
            }
        }
        return result;
    }

    /**
     * @return the object with exactly this POID (a real object before a proxy), else the newest
     * real object matching the POID, else a matching proxy; null if nothing matches
     */
    public synchronized EarlyBoundObject lookup(POID poid) {
        EarlyBoundObject exactProxy = null;
        EarlyBoundObject newest = null;
        EarlyBoundObject anyProxy = null;
        for (EarlyBoundObject o : lookupAll(poid)) {
            boolean exact = o.getPOID().equals(poid);
            if (o.isProxy()) {
                if (exact && exactProxy == null) {
                    exactProxy = o;
                } else if (anyProxy == null) {
                    anyProxy = o;
                }
            } else if (exact) {
                return o;
            } else if (newest == null || o.getPOID().getVersion().compareTo(newest.getPOID().getVersion()) > 0) {
                newest = o;
            }
        }
        return exactProxy != null ? exactProxy : (newest != null ? newest : anyProxy);
    }

    /**
     * @return the newest real (non-proxy) object matching the POID, or null
     */
    synchronized EarlyBoundObject lookupNewestObject(POID poid) {
        EarlyBoundObject newest = null;
        for (EarlyBoundObject o : lookupAll(poid)) {
            if (!o.isProxy() && (newest == null || o.getPOID().getVersion().compareTo(newest.getPOID().getVersion()) > 0)) {
                newest = o;
            }
        }
        return newest;
    }

    /**
     * Plugs in the loader that fetches objects which are not in memory (the object store).
     */
    public synchronized void setObjectLoader(ObjectLoader objectLoader) {
        this.objectLoader = objectLoader;
    }

    /**
     * @return a loader that finds the newest matching object of this registry first and asks the
     * plugged-in loader (if any) otherwise
     */
    ObjectLoader getObjectLoader() {
        return (poid, into) -> {
            BoundObjectInstance found = lookupNewestObject(poid);
            if (found != null) {
                return found;
            }
            ObjectLoader loader;
            synchronized (this) {
                loader = objectLoader;
            }
            if (loader == null) {
                throw new ObjectNotFoundException("object not found: " + poid);
            }
            return loader.loadObject(poid, into);
        };
    }

    @Override
    public String toString() {
        return "ObjectSetRegistry " + name;
    }
}
