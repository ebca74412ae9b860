package org.bradetia.binding;

import org.bradetia.jeb.ObjectSet;

/**
 * Creates objects of a model by type. The first interface implemented by a factory's class lies
 * in the package of the model types (the parsers look the types up there).
 */
public abstract class ModelFactory {

    /**
     * @return the name of the object store implementation whose ObjectSets hold the objects
     */
    public abstract String getImplementationName();

    /**
     * Creates a new object of the model type in the ObjectSet, with the set's RCID and a new
     * version.
     *
     * @param type model interface
     * @param name POID name of the object
     */
    public abstract BoundObjectInstance create(Class<?> type, ObjectSet os, String name);
}
