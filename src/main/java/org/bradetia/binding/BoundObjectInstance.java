package org.bradetia.binding;

import org.bradetia.jeb.ObjectSet;

/**
 * An {@link ObjectInstance} that is bound to an {@link ObjectSet} of the object store.
 * <p>
 * It extends the raw {@link ObjectInstance} on purpose: the model interfaces are not generic,
 * so {@code getPOID()} of a model object is a raw {@link POID} that can be assigned to the
 * POID type of the caller's choice.
 */
@SuppressWarnings("rawtypes")
public interface BoundObjectInstance extends ObjectInstance {

    /**
     * @return the ObjectSet that holds this object
     */
    ObjectSet getObjectSet();

    /**
     * @return where this object applies ({@link Effectivity#GLOBAL} if nothing else was set)
     */
    Effectivity getEffectivity();

    /**
     * @return true if this object only stands in for an object held elsewhere (a reference that
     * is resolved on access)
     */
    boolean isProxy();

    /**
     * Marks this version as persistent; afterwards its attributes cannot be changed.
     */
    void commit();

    /**
     * @return the full name of the model interface of this object
     */
    default String getAPIClassName() {
        Class<?> apiClass = getAPIClass();
        return apiClass == null ? null : apiClass.getName();
    }

    /**
     * @return the version string of this object (from its POID)
     */
    default String getVersion() {
        POID<?> poid = getPOID();
        return poid == null ? null : poid.getVersion();
    }
}
