package org.bradetia.jeb;

import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.POID;

/**
 * Loads objects that are not in memory, e.g. to resolve a proxy. The object store plugs its
 * loader into the {@link ObjectSetRegistry}.
 * <p>
 * Stand-in for the object store (early-bound objects) that is not available here.
 */
public interface ObjectLoader {

    /**
     * @param poid the object to load; a POID with unset parts means the newest matching version
     * @param into the ObjectSet to load into; null lets the loader choose
     * @return the loaded object
     * @throws ObjectNotFoundException if there is no such object
     */
    BoundObjectInstance loadObject(POID poid, ObjectSet into);
}
