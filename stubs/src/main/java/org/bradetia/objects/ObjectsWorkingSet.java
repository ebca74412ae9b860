package org.bradetia.objects;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.jeb.EarlyBoundObject;
import org.bradetia.jeb.ObjectSet;

/**
 * Stand-in for the information server: the objects an {@link ObjectManager} works with. Besides
 * the objects of the manager's registry, objects can be advertised to the working set (e.g. objects
 * that were committed without being stored); lookups find them first.
 */
public class ObjectsWorkingSet {

    /** where {@link ObjectsWorkingSet#lookupLatest(POID, SearchMode)} searches */
    public enum SearchMode {
        /** the working set first, then the information server (the store) */
        LOCAL_THEN_IS
    }

    private final ObjectManager objectManager;
    /** advertised objects by their version-independent POID */
    private final Map<POID<?>, BoundObjectInstance> advertised = new LinkedHashMap<>();

    ObjectsWorkingSet(ObjectManager objectManager) {
        this.objectManager = objectManager;
    }

    ObjectManager getObjectManager() {
        return objectManager;
    }

    /**
     * Makes the object known to the working set: lookups by its POID (of any version) find it.
     */
    public synchronized void advertise(BoundObjectInstance object) {
        advertised.put(Objects.requireNonNull(object, "object").getPOID().maskVersion(), object);
    }

    /**
     * @return the newest version of the object the POID matches: an advertised one, else the newest
     *         in memory, else the stored one
     * @throws org.bradetia.jeb.ObjectNotFoundException if there is none
     */
    public <T> T lookupLatest(POID<?> poid, SearchMode mode) {
        Objects.requireNonNull(mode, "mode");
        return objectManager.getObjectById(poid.maskVersion());
    }

    /**
     * Removes the object from the working set: it is no longer advertised and is evicted from
     * memory (see {@link ObjectManager#evict(BoundObjectInstance)}).
     *
     * @param from the object set to take it out of; null for the set it is in
     */
    public void removeObject(BoundObjectInstance object, ObjectSet from) {
        forget(object);
        if ((from == null) || (from == object.getObjectSet()))
            objectManager.evict(object);
        else {
            for (EarlyBoundObject o : from.getContent()) {
                if (o.getPOID().equals(object.getPOID())) {
                    o.remove();
                    break;
                }
            }
        }
    }

    synchronized void forget(BoundObjectInstance object) {
        advertised.remove(object.getPOID().maskVersion());
    }

    /**
     * @return the advertised object the POID matches, or null
     */
    synchronized Object advertised(POID<?> poid) {
        for (Map.Entry<POID<?>, BoundObjectInstance> e : advertised.entrySet()) {
            if (poid.matches(e.getValue().getPOID()))
                return e.getValue();
        }
        return null;
    }
}
