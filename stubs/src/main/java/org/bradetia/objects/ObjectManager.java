package org.bradetia.objects;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.ObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.ErmFactory;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.binding.erm.X500EntryLink;
import org.bradetia.directory.DirectoryException;
import org.bradetia.directory.InformationDirectory;
import org.bradetia.directory.NoEntryFoundException;
import org.bradetia.directory.PooledPublisher;
import org.bradetia.directory.event.Event;
import org.bradetia.directory.event.EventCategory;
import org.bradetia.directory.schema.Context;
import org.bradetia.directory.schema.EventInstance;
import org.bradetia.directory.schema.EventLog;
import org.bradetia.directory.schema.Organization;
import org.bradetia.directory.schema.Project;
import org.bradetia.jeb.EarlyBoundObject;
import org.bradetia.jeb.ObjectNotFoundException;
import org.bradetia.jeb.ObjectSet;
import org.bradetia.jeb.ObjectSetRegistry;
import org.bradetia.jeb.tgeb.EarlyBoundObjectTGEBImpl;
import org.bradetia.util.TimeStamp;

/**
 * Stand-in for the information server: the object manager of a context (organization or project)
 * of the embedded directory. It keeps the objects in memory in an {@link ObjectSetRegistry} named
 * {@code <RCID>@<store folder>} and stores them in the folder {@code store/<RCID>} of the directory (see
 * {@link ObjectStore}); there is one manager per context.
 * <p>
 * Persistence writes through: {@link #makePersistent(BoundObjectInstance)} stores the object's
 * whole object set at once and commits its objects, {@link #deletePersistent(POID)} deletes at
 * once; the {@link Transaction} records what happened. Proxies of the manager's registry are
 * resolved from the store. Events are kept in the event logs of the context
 * ({@link Context#getEventLog(EventCategory)}).
 */
public class ObjectManager {

    private static final Logger log = Logger.getLogger(ObjectManager.class);

    /** the open managers, in the order they were opened */
    private static final Map<Context, ObjectManager> OPEN = new LinkedHashMap<>();
    /** RCIDs of objects (learned from the contexts and the objects met) to their manager */
    private static final Map<String, ObjectManager> BY_RCID = new HashMap<>();

    private final Context context;
    private final ObjectSetRegistry registry;
    private final ObjectStore store;
    private final Transaction transaction;
    private final ProjectWorkingSet workingSet;

    private ObjectManager(Context context) {
        this.context = context;
        InformationDirectory infoDir = context.getInfoDir();
        if (infoDir == null)
            throw new IllegalArgumentException(context + " does not belong to an information directory");
        this.store = new ObjectStore(infoDir.getStoreFolder(context), context.getRCID());
        ObjectSetRegistry current = ObjectSetRegistry.getCurrentRegistry();
        this.registry = ObjectSetRegistry.getInstance(store.getRegistryName());
        if ((current != null) && (current != registry))
            ObjectSetRegistry.getInstance(current.getName()); // opening a manager does not change the current registry
        this.transaction = new Transaction(this);
        this.workingSet = new ProjectWorkingSet(this);
        registry.setObjectLoader((poid, into) -> resolve(poid));
    }

    /**
     * @return the manager of the context (opened on first use)
     * @throws IllegalArgumentException if the context was not read from an information directory
     */
    public static ObjectManager getInstance(Context context) {
        Objects.requireNonNull(context, "context");
        synchronized (OPEN) {
            ObjectManager om = OPEN.get(context);
            if (om == null) {
                om = new ObjectManager(context);
                OPEN.put(context, om);
                BY_RCID.put(context.getRCID(), om); // the manager opened last wins

                log.info("opened object manager of " + context + " on " + om.store.getFolder());
            }
            return om;
        }
    }

    /**
     * @return all open managers, in the order they were opened
     */
    public static Set<ObjectManager> getAllOpenInstances() {
        synchronized (OPEN) {
            return new LinkedHashSet<>(OPEN.values());
        }
    }

    /**
     * @return the open managers whose context is of the given type (Organization or Project)
     */
    public static Set<ObjectManager> getAllOpenInstances(Class<? extends Context> contextType) {
        Set<ObjectManager> result = new LinkedHashSet<>();
        for (ObjectManager om : getAllOpenInstances()) {
            if (contextType.isInstance(om.context))
                result.add(om);
        }
        return result;
    }

    /**
     * @return the open manager responsible for objects with the RCID: the manager of the context
     *         with that RCID, else the manager that holds (in memory or stored) an object with it
     * @throws NoEntryFoundException if no open manager is responsible for the RCID
     */
    public static ObjectManager lookupManagerByRCID(String rcid) {
        ObjectManager om = findManagerByRCID(rcid);
        if (om == null)
            throw new NoEntryFoundException("no object manager is open for RCID '" + rcid + "'");
        return om;
    }

    private static ObjectManager findManagerByRCID(String rcid) {
        if (rcid == null)
            return null;
        synchronized (OPEN) {
            ObjectManager om = BY_RCID.get(rcid);
            if (om != null)
                return om;
        }
        if (rcid.isEmpty())
            return null;
        for (ObjectManager om : getAllOpenInstances()) {
            if (om.holdsRCID(rcid)) {
                synchronized (OPEN) {
                    BY_RCID.putIfAbsent(rcid, om);
                }
                return om;
            }
        }
        return null;
    }

    /**
     * @return the open manager responsible for the object: by its RCID; for a POID without RCID the
     *         manager that holds the object, or the only open manager. Null if there is none.
     */
    public static ObjectManager lookupManagerByPOID(POID<?> poid) {
        Objects.requireNonNull(poid, "poid");
        ObjectManager om = findManagerByRCID(poid.getRCID());
        if (om != null)
            return om;
        Set<ObjectManager> all = getAllOpenInstances();
        for (ObjectManager m : all) {
            if (m.findLocal(poid) != null)
                return m;
        }
        for (ObjectManager m : all) {
            if (m.store.find(poid) != null)
                return m;
        }
        return (all.size() == 1) ? all.iterator().next() : null;
    }

    /**
     * @return the manager whose registry holds the object, else the one found by its POID
     * @throws NoEntryFoundException if no open manager is responsible for the object
     */
    @SuppressWarnings("rawtypes")
    public static ObjectManager lookupManagerByObject(ObjectInstance object) {
        Objects.requireNonNull(object, "object");
        if (object instanceof BoundObjectInstance) {
            ObjectSet os = ((BoundObjectInstance) object).getObjectSet();
            if (os != null) {
                for (ObjectManager om : getAllOpenInstances()) {
                    if (om.registry == os.getRegistry())
                        return om;
                }
            }
        }
        ObjectManager om = lookupManagerByPOID(object.getPOID());
        if (om == null)
            throw new NoEntryFoundException("no object manager is open for " + object.getPOID());
        return om;
    }

    public Context getContext() {
        return context;
    }

    /**
     * @return for a project the manager of its organization, else null
     */
    public ObjectManager getParentContextObjectManager() {
        if (context instanceof Project) {
            Organization org = ((Project) context).getParentOrganization();
            return (org == null) ? null : getInstance(org);
        }
        return null;
    }

    public ProjectWorkingSet getProjectWorkingSet() {
        return workingSet;
    }

    public Transaction currentTransaction() {
        return transaction;
    }

    /**
     * @return the registry that holds the objects of this manager in memory
     */
    public ObjectSetRegistry getOSR() {
        return registry;
    }

    /**
     * @return a new, empty object set in this manager's registry (objects get the context's RCID)
     */
    public ObjectSet createObjectSet(String name) {
        return newSet(registry, name, publisherRCID());
    }

    // ------------------------------------------------------------------ creating objects

    /**
     * Creates a key object (in an object set of its own) with the context's RCID and a new version.
     * An information object gets the last segment of the name as common name.
     */
    public <T> T createInformationObject(Class<T> type, String name) {
        return createInformationObject(type, publisherRCID(), name);
    }

    /**
     * Creates a key object (in an object set of its own, with the operation mode) with the
     * context's RCID and a new version.
     */
    public <T> T createInformationObject(Class<T> type, String name, ObjectSet.OpMode opMode) {
        return createInformationObject(type, publisherRCID(), name, opMode);
    }

    /**
     * Creates a key object (in an object set of its own) with the RCID and a new version.
     */
    public <T> T createInformationObject(Class<T> type, String rcid, String name) {
        return createInformationObject(type, rcid, name, ObjectSet.OpMode.DEFAULT);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private <T> T createInformationObject(Class<T> type, String rcid, String name, ObjectSet.OpMode opMode) {
        Objects.requireNonNull(name, "name");
        ObjectSet os = newSet(registry, type.getSimpleName() + "_" + name, rcid, opMode);
        T obj = (T) ErmFactory.create((Class) type, os, rcid, name, TimeStamp.currentTimeVersionString());
        makeKey(os, obj);
        setCommonNameIfUnset(obj, POID.splitName(name));
        learn((BoundObjectInstance) obj);
        transaction.recordNew(((BoundObjectInstance) obj).getPOID());
        return obj;
    }

    /**
     * Creates a key object whose parent is the given one.
     *
     * @param structuredName true: the object is named {@code <parent name>—<name>}; false: by the name
     */
    public <T> T createChildInformationObject(Class<T> type, InformationObject parent, String name, boolean structuredName) {
        return createChildInformationObject(type, publisherRCID(), parent, name, structuredName);
    }

    /**
     * Creates a key object with the RCID whose parent is the given one.
     *
     * @param structuredName true: the object is named {@code <parent name>—<name>}; false: by the name
     */
    public <T> T createChildInformationObject(Class<T> type, String rcid, InformationObject parent, String name, boolean structuredName) {
        Objects.requireNonNull(parent, "parent");
        T obj = createInformationObject(type, rcid, structuredName ? POID.buildStructuredName(parent.getPOID().getName(), name) : name);
        setParent(obj, parent);
        return obj;
    }

    /**
     * Creates a new version of an object: its object set is copied into a new set, the copies
     * getting a new version (and the object's RCID).
     *
     * @return the copy of the object
     */
    public <T> T createInformationObjectVersion(T object) {
        return createInformationObjectVersion(object, null);
    }

    /**
     * Creates a new version of an object: its object set is copied into a new set, the copies
     * getting a new version and the RCID.
     *
     * @param rcid the RCID of the copies; null keeps the object's (or takes the context's if it has none)
     * @return the copy of the object
     */
    @SuppressWarnings("unchecked")
    public <T> T createInformationObjectVersion(T object, String rcid) {
        BoundObjectInstance src = (BoundObjectInstance) Objects.requireNonNull(object, "object");
        if (src.isProxy())
            src = getObjectById(src.getPOID());
        if ((rcid == null) || rcid.isEmpty())
            rcid = src.getPOID().getRCID().isEmpty() ? publisherRCID() : src.getPOID().getRCID();
        ObjectSet srcSet = src.getObjectSet();
        ObjectSet dst = newSet(registry, src.getAPIClass().getSimpleName() + "_" + src.getPOID().getName(), rcid);
        TimeStamp vts = new TimeStamp();
        EarlyBoundObject copy = null;
        Set<BoundObjectInstance> keys = new LinkedHashSet<>();
        for (EarlyBoundObject o : new ArrayList<>(srcSet.getContent())) {
            if (o.isProxy())
                continue;
            EarlyBoundObject c = o.copyByValue(dst, rcid, "", "", vts);
            if (o == src)
                copy = c;
            if (srcSet.isKeyObject(o))
                keys.add(c);
        }
        if (copy == null)
            throw new IllegalStateException("object " + src.getPOID() + " is not in its object set");
        if (!keys.isEmpty())
            dst.setKeySet(keys);
        learn(copy);
        transaction.recordNew(copy.getPOID());
        return (T) copy;
    }

    /**
     * Creates a directory object (X500EntryLink) in an object set of its own. Its POID has neither
     * RCID nor version; it is named {@code <parent name>—<common name>} (just the common name
     * without parent).
     *
     * @param rcid the RCID of the object set (the context's if null or empty)
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public <T> T createX500Object(Class<T> type, String rcid, X500EntryLink parent, String commonName) {
        Objects.requireNonNull(commonName, "commonName");
        String name = (parent == null) ? commonName : POID.buildStructuredName(parent.getPOID().getName(), commonName);
        String setRCID = ((rcid == null) || rcid.isEmpty()) ? publisherRCID() : rcid;
        ObjectSet os = newSet(registry, type.getSimpleName() + "_" + name, setRCID);
        T obj = (T) ErmFactory.create((Class) type, os, "", name, "");
        EarlyBoundObjectTGEBImpl impl = (EarlyBoundObjectTGEBImpl) obj;
        impl.setGenericAttribute("commonName", commonName);
        if (parent != null)
            impl.setGenericAttribute("parent", parent);
        makeKey(os, obj);
        transaction.recordNew(impl.getPOID());
        return obj;
    }

    /**
     * Creates an object clustered with the parent (in the parent's object set), named
     * {@code <parent name>—<name>}, with the parent's RCID and version.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static <T, P extends BoundObjectInstance, N extends CharSequence> T createClusteredObject(Class<T> type, P parent, N name) {
        BoundObjectInstance p = resolveParent(parent);
        POID<?> pp = p.getPOID();
        String n = POID.buildStructuredName(pp.getName(), name.toString());
        T obj = (T) ErmFactory.create((Class) type, p.getObjectSet(), pp.getRCID(), n, pp.getVersion());
        setCommonNameIfUnset(obj, name.toString());
        return obj;
    }

    /**
     * Creates an object clustered with the parent (see {@link #createClusteredObject}) that also
     * has the parent as its parent.
     */
    public static <T> T createClusteredChildObject(Class<T> type, BoundObjectInstance parent, String name) {
        T obj = createClusteredObject(type, parent, name);
        setParent(obj, resolveParent(parent));
        return obj;
    }

    /**
     * Creates a temporary object for the parent: named like a clustered object of the parent, but
     * kept in an object set of its own, so it is not stored with the parent.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static <T> T createTempInstance(Class<T> type, BoundObjectInstance parent, String name) {
        BoundObjectInstance p = resolveParent(parent);
        POID<?> pp = p.getPOID();
        String n = POID.buildStructuredName(pp.getName(), name);
        ObjectSet os = newSet(p.getObjectSet().getRegistry(), "temp_" + type.getSimpleName() + "_" + n, pp.getRCID());
        T obj = (T) ErmFactory.create((Class) type, os, pp.getRCID(), n, pp.getVersion());
        setCommonNameIfUnset(obj, name);
        return obj;
    }

    // ------------------------------------------------------------------ finding objects

    /**
     * @return a proxy of the object with the POID in this manager's registry (resolved from memory or
     *         the store when used)
     */
    @SuppressWarnings("unchecked")
    public <T extends BoundObjectInstance> T createProxy(POID<T> oid) {
        return (T) EarlyBoundObjectTGEBImpl.newProxy(registry.getDefaultObjectSet(), Objects.requireNonNull(oid, "oid"));
    }

    /**
     * @return a proxy of the object in this manager's registry
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public <T extends ObjectInstance> T createProxy(T object) {
        return (T) createProxy(Objects.requireNonNull(object, "object").getPOID());
    }

    /**
     * @param oid a POID (a wildcard POID finds the newest matching version), an object (by its
     *            POID) or the string form of a POID
     * @return the object: from memory, else loaded from the store
     * @throws ObjectNotFoundException if there is no such object
     */
    public <T> T getObjectById(Object oid) {
        return getObjectById(oid, true);
    }

    /**
     * @param oid      see {@link #getObjectById(Object)}
     * @param validate true: the object must exist; false: a proxy is handed out for an object that
     *                 is neither in memory nor stored
     * @throws ObjectNotFoundException if validate is set and there is no such object
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public <T> T getObjectById(Object oid, boolean validate) {
        POID<?> poid = toPOID(oid);
        Object found = workingSet.advertised(poid);
        if (found == null)
            found = findLocal(poid);
        if (found == null)
            found = loadFromStore(poid);
        if (found == null) {
            if (validate)
                throw new ObjectNotFoundException("no object " + poid + " in " + this);
            return (T) createProxy((POID) poid);
        }
        return (T) found;
    }

    /**
     * @return true if the object is in memory (not only as proxy)
     */
    public boolean isLoaded(POID<?> poid) {
        return findLocal(poid) != null;
    }

    /**
     * @return the objects, each from memory or loaded from the store, in the order of the POIDs
     * @throws ObjectNotFoundException if one does not exist
     */
    @SuppressWarnings({ "unchecked" })
    public <T> List<T> loadObjects(List<? extends POID<? extends T>> poids) {
        return loadObjects((Collection<? extends POID<?>>) poids);
    }

    /**
     * @return the objects, each from memory or loaded from the store, in the order of the POIDs
     *         (typed by the caller)
     * @throws ObjectNotFoundException if one does not exist
     */
    @SuppressWarnings("rawtypes")
    public List loadObjects(Collection<? extends POID> poids) {
        List<Object> result = new ArrayList<>();
        for (POID p : poids)
            result.add(getObjectById(p));
        return result;
    }

    // ------------------------------------------------------------------ queries

    public <T> Query<T> newQuery(Class<T> type) {
        return new Query<>(this, type, true, null);
    }

    /**
     * @param subclasses true: objects of subtypes are found too
     */
    public <T> Query<T> newQuery(Class<T> type, boolean subclasses) {
        return new Query<>(this, type, subclasses, null);
    }

    public <T> Query<T> newQuery(Class<T> type, FilterExpression filter) {
        return new Query<>(this, type, true, filter);
    }

    /**
     * @return the POIDs of all objects of the type (with subtypes), in memory and stored
     */
    @SuppressWarnings("rawtypes")
    public <P extends POID> List<P> executeQuery(Class<?> type) {
        return executeQuery(type, Query.Mode.FULL, true, null);
    }

    /**
     * @return the POIDs of the objects of the type (with subtypes) that pass the filter (null: all)
     */
    @SuppressWarnings("rawtypes")
    public <P extends POID> List<P> executeQuery(Class<?> type, Query.Mode mode, FilterExpression filter) {
        return executeQuery(type, mode, true, filter);
    }

    /**
     * Searches the objects of the type that pass the filter. In memory, proxies are left out; in
     * {@link Query.Mode#FULL} an object in memory stands for the stored object with its POID (of any
     * version).
     *
     * @param subclasses true: objects of subtypes are found too
     * @param filter     the filter, null for all objects of the type
     * @return the POIDs, ordered
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public <P extends POID> List<P> executeQuery(Class<?> type, Query.Mode mode, boolean subclasses, FilterExpression filter) {
        Objects.requireNonNull(type, "type");
        Query.Mode m = (mode == null) ? Query.Mode.FULL : mode;
        Map<POID, POID> result = new TreeMap<>();
        Set<POID> inMemory = new LinkedHashSet<>();
        if (m != Query.Mode.PERSISTENT) {
            for (BoundObjectInstance o : localObjects(type, subclasses)) {
                inMemory.add(o.getPOID().maskVersion());
                if ((filter == null) || filter.matches(o))
                    result.put(o.getPOID(), o.getPOID());
            }
        }
        if (m != Query.Mode.LOCAL) {
            for (ObjectStore.Entry e : store.scan()) {
                for (EarlyBoundObject o : e.objects()) {
                    if (!isOfType(o, type, subclasses) || inMemory.contains(o.getPOID().maskVersion()))
                        continue;
                    if ((filter == null) || filter.matches(o))
                        result.put(o.getPOID(), o.getPOID());
                }
            }
        }
        return new ArrayList<>((Collection) result.values());
    }

    /**
     * @return the matching objects (see {@link #executeQuery(Class, Query.Mode, FilterExpression)}),
     *         loaded
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public <T> Set<T> queryAndLoad(Class<?> type, Query.Mode mode, FilterExpression filter) {
        Set<T> result = new LinkedHashSet<>();
        for (Object p : executeQuery(type, mode, filter))
            result.add((T) getObjectById((POID) p));
        return result;
    }

    /**
     * @return the first matching object (in POID order), loaded; empty if none matches
     */
    @SuppressWarnings("rawtypes")
    public <T> Optional<T> queryAndLoadAny(Class<T> type, Query.Mode mode, FilterExpression filter) {
        List<POID> poids = executeQuery(type, mode, filter);
        return poids.isEmpty() ? Optional.empty() : Optional.of(getObjectById(poids.get(0)));
    }

    // ------------------------------------------------------------------ persistence

    /**
     * Stores the object's whole object set (replacing the stored older version of its key object)
     * and commits its objects. A proxy is resolved first.
     *
     * @throws DirectoryException if the set cannot be stored
     */
    public void makePersistent(BoundObjectInstance object) {
        BoundObjectInstance obj = Objects.requireNonNull(object, "object");
        if (obj.isProxy())
            obj = getObjectById(obj.getPOID());
        ObjectSet os = obj.getObjectSet();
        POID<?> key = ObjectStore.keyOf(os);
        boolean first = store.find(key.maskVersion()) == null;
        for (EarlyBoundObject o : os.getContent()) {
            if (!o.isProxy() && !o.isCommitted())
                o.commit();
            learn(o);
        }
        store.write(os);
        transaction.recordStored(key, first);
    }

    /**
     * Appends the event to the log of its category in this manager's context.
     *
     * @throws IllegalArgumentException if the event is not an {@link EventInstance}
     */
    public void makePersistent(Event event) {
        if (!(event instanceof EventInstance))
            throw new IllegalArgumentException("only events made as EventInstance can be stored, not " + event);
        context.getEventLog(event.getCategory()).add((EventInstance) event);
        transaction.recordEvent(event);
    }

    /**
     * Makes the object the one that lookups of its POID find in this manager: other copies of the
     * object in memory (any version, e.g. loaded before it was versioned) are dropped. The object
     * keeps its state.
     */
    public void refresh(BoundObjectInstance object) {
        for (BoundObjectInstance o : registry.lookupAll(object.getPOID().maskVersion())) {
            if ((o != object) && !o.isProxy() && (o.getObjectSet() != object.getObjectSet()))
                evict(o);
        }
        if (object.getObjectSet().getRegistry() != registry)
            workingSet.advertise(object);
    }

    /**
     * The object is no longer to be stored: it is dropped from the records of the transaction.
     */
    public void makeTransient(BoundObjectInstance object) {
        transaction.forget(object.getPOID());
    }

    /**
     * The object leaves the transaction (it no longer counts as new).
     */
    public void makeNontransactional(BoundObjectInstance object) {
        transaction.forget(object.getPOID());
    }

    /**
     * Takes back an event made persistent in the current transaction (it is removed from its log).
     */
    public void makeNontransactional(Event event) {
        if (transaction.forgetEvent(event))
            removeEvent(event);
    }

    /**
     * Drops the object from memory: a key object with its object set, another object from its set.
     * It is loaded again from the store when asked for.
     */
    public void evict(BoundObjectInstance object) {
        workingSet.forget(object);
        if (object.isProxy())
            return;
        ObjectSet os = object.getObjectSet();
        if (os == null)
            return;
        if ((os != os.getRegistry().getDefaultObjectSet()) && (os.isKeyObject(object) || (os.getContent().size() <= 1))) {
            try {
                os.remove();
            } catch (IllegalStateException ex) {
                // the set was removed already
            }
        } else if (object instanceof EarlyBoundObject) {
            ((EarlyBoundObject) object).remove();
        }
    }

    /**
     * Deletes the object from the store: with its object set if it is a key object, else it is taken
     * out of its stored set. Copies in memory of a deleted set are dropped.
     *
     * @throws ObjectNotFoundException if the object is not stored
     */
    public void deletePersistent(POID<?> poid) {
        if (!deleteFromStore(poid))
            throw new ObjectNotFoundException("no stored object " + poid + " in " + this);
        transaction.recordRetired(poid);
    }

    /**
     * @return false if the object is not stored
     */
    boolean deleteFromStore(POID<?> poid) {
        ObjectStore.Entry e = store.find(poid);
        if (e == null)
            return false;
        EarlyBoundObject stored = e.find(poid);
        if (stored == null)
            stored = e.find(poid.maskVersion());
        boolean key = e.image.isKeyObject(stored) || poid.matches(e.key) || (e.objects().size() <= 1);
        if (key) {
            store.delete(e);
            for (BoundObjectInstance o : registry.lookupAll(e.key.maskVersion())) {
                if (!o.isProxy())
                    evict(o);
            }
        } else {
            ObjectSet fresh = store.load(e, registry);
            for (BoundObjectInstance o : registry.lookupAll(e.key.maskVersion())) {
                if (!o.isProxy() && (o.getObjectSet() != fresh))
                    evict(o);
            }
            for (EarlyBoundObject o : new ArrayList<>(fresh.getContent())) {
                if (o.getPOID().equals(stored.getPOID()))
                    o.remove();
            }
            store.write(fresh);
        }
        log.debug("deleted " + poid + " from " + store.getFolder());
        return true;
    }

    // ------------------------------------------------------------------ events

    /**
     * @param create true: the category is made (with an empty log) if the context has none of that
     *               name
     * @param states the enum type whose constant names are the states of a new category
     * @return the category, null if there is none and create is false
     */
    public EventCategory getEventCategory(String name, boolean create, Class<? extends Enum<?>> states) {
        EventCategory category = context.getEventCategory(name);
        if ((category == null) && create) {
            List<String> names = new ArrayList<>();
            if (states != null) {
                for (Enum<?> e : states.getEnumConstants())
                    names.add(e.name());
            }
            category = context.getInfoDir().createEventCategory(context, name, names);
        }
        return category;
    }

    /**
     * @return the last event of the category for the object (compared without version), null if none
     */
    public Event getObjectState(POID<?> target, EventCategory category) {
        return getObjectState(target, category, null);
    }

    /**
     * @param at the time of interest; null for the newest event
     * @return the last event of the category for the object at that time, null if none
     */
    public Event getObjectState(POID<?> target, EventCategory category, TimeStamp at) {
        Event last = null;
        for (EventInstance ev : context.getEventLog(category).getEvents()) {
            if ((at != null) && ev.getTimeStamp().after(at))
                continue;
            if (EventLog.appliesTo(ev, target) && ((last == null) || !ev.getTimeStamp().before(last.getTimeStamp())))
                last = ev;
        }
        return last;
    }

    /**
     * @return the events of the category for the object (compared without version), oldest first
     */
    public Collection<Event> getEventsForCategory(POID<?> target, EventCategory category) {
        List<Event> result = new ArrayList<>();
        for (EventInstance ev : context.getEventLog(category).getEvents()) {
            if (EventLog.appliesTo(ev, target))
                result.add(ev);
        }
        return result;
    }

    void removeEvent(Event event) {
        context.getEventLog(event.getCategory()).remove(event);
    }

    // ------------------------------------------------------------------ internals

    private String publisherRCID() {
        return PooledPublisher.getInstance(context).getRCID();
    }

    private static ObjectSet newSet(ObjectSetRegistry registry, String name, String rcid) {
        return newSet(registry, name, rcid, ObjectSet.OpMode.DEFAULT);
    }

    private static ObjectSet newSet(ObjectSetRegistry registry, String name, String rcid, ObjectSet.OpMode opMode) {
        try {
            return registry.getInstance("TGEB", name, opMode, ObjectSet.VersioningModel.DEFAULT, rcid);
        } catch (Exception ex) { // NoSuchImplementationException, JEBException, IOException
            throw new IllegalStateException("cannot make object set " + name + " in " + registry + ": " + ex, ex);
        }
    }

    private static void makeKey(ObjectSet os, Object obj) {
        if (!os.isKeyObject((BoundObjectInstance) obj))
            os.setKeySet(Collections.singleton((BoundObjectInstance) obj));
    }

    private static void setCommonNameIfUnset(Object obj, String name) {
        if ((obj instanceof InformationObject) && (((InformationObject) obj).getCommonName() == null))
            ((InformationObject) obj).setCommonName(name);
    }

    private static void setCommonNameIfUnset(Object obj, String[] nameSegments) {
        if (nameSegments.length > 0)
            setCommonNameIfUnset(obj, nameSegments[nameSegments.length - 1]);
    }

    private static void setParent(Object obj, BoundObjectInstance parent) {
        if (!(obj instanceof InformationObject))
            throw new IllegalArgumentException("a " + obj.getClass().getSimpleName() + " has no parents");
        List<Object> parents = new ArrayList<>();
        parents.add(parent);
        ((InformationObject) obj).setParents(parents);
    }

    private static BoundObjectInstance resolveParent(BoundObjectInstance parent) {
        Objects.requireNonNull(parent, "parent");
        if (!parent.isProxy())
            return parent;
        return lookupManagerByObject(parent).getObjectById(parent.getPOID());
    }

    private static POID<?> toPOID(Object oid) {
        if (oid instanceof POID)
            return (POID<?>) oid;
        if (oid instanceof ObjectInstance)
            return ((ObjectInstance<?>) oid).getPOID();
        if (oid instanceof String)
            return new POID<>((String) oid);
        throw new IllegalArgumentException("not an object id: " + oid);
    }

    private static boolean isOfType(BoundObjectInstance o, Class<?> type, boolean subclasses) {
        return subclasses ? type.isInstance(o) : (o.getAPIClass() == type);
    }

    /**
     * @return the objects of the type in memory (not proxies)
     */
    private List<BoundObjectInstance> localObjects(Class<?> type, boolean subclasses) {
        List<BoundObjectInstance> result = new ArrayList<>();
        for (BoundObjectInstance o : registry.lookupAll(POID.of("", type, "", ""))) {
            if (!o.isProxy() && isOfType(o, type, subclasses))
                result.add(o);
        }
        return result;
    }

    /**
     * @return the object in memory (not a proxy) the POID matches (exact match first), or null
     */
    BoundObjectInstance findLocal(POID<?> poid) {
        BoundObjectInstance o = registry.lookup(poid);
        if ((o != null) && !o.isProxy())
            return o;
        BoundObjectInstance newest = null;
        for (BoundObjectInstance c : registry.lookupAll(poid)) {
            if (!c.isProxy() && ((newest == null) || (c.getPOID().compareTo(newest.getPOID()) > 0)))
                newest = c;
        }
        return newest;
    }

    /**
     * Loads the stored object set holding the object into memory.
     *
     * @return the object, or null if it is not stored
     */
    private BoundObjectInstance loadFromStore(POID<?> poid) {
        ObjectStore.Entry e = store.find(poid);
        if (e == null)
            return null;
        ObjectSet os = store.load(e, registry);
        BoundObjectInstance found = null;
        for (EarlyBoundObject o : os.getContent()) {
            if (o.isProxy())
                continue;
            learn(o);
            if (poid.equals(o.getPOID()))
                found = o;
            else if ((found == null) && (poid.matches(o.getPOID()) || poid.maskVersion().matches(o.getPOID())))
                found = o;
        }
        log.debug("loaded " + os.getName() + " for " + poid);
        return found;
    }

    /**
     * Resolves a proxy of this manager's registry.
     */
    private BoundObjectInstance resolve(POID<?> poid) {
        BoundObjectInstance o = findLocal(poid);
        if (o == null)
            o = loadFromStore(poid);
        if (o == null)
            throw new ObjectNotFoundException("no object " + poid + " in " + this);
        return o;
    }

    private boolean holdsRCID(String rcid) {
        for (ObjectStore.Entry e : store.scan()) {
            for (EarlyBoundObject o : e.objects()) {
                if (rcid.equals(o.getPOID().getRCID()))
                    return true;
            }
        }
        return false;
    }

    /** remembers that objects with this object's RCID belong to this manager */
    private void learn(BoundObjectInstance o) {
        String rcid = o.getPOID().getRCID();
        if (!rcid.isEmpty()) {
            synchronized (OPEN) {
                BY_RCID.putIfAbsent(rcid, this);
            }
        }
    }

    @Override
    public String toString() {
        return "ObjectManager[" + context + "]";
    }
}
