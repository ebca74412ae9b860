package org.bradetia.binding;

/**
 * Access to the attributes of an object by name. Implemented by the model objects and by the
 * wrappers around them.
 */
public interface AttributeAccessor {

    /**
     * @return the identifier of the accessed object (a {@link POID} for persistent objects)
     */
    Object getID();

    /**
     * @return the current value of the named attribute
     * @throws IllegalArgumentException if there is no such attribute
     */
    Object getAttributeValue(String name);
}
