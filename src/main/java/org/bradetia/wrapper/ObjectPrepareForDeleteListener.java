package org.bradetia.wrapper;

/**
 * Listener which can be registered with ObjectWrapper.
 * They are called before a target object or sub-object is deleted.
 *
 */
public interface ObjectPrepareForDeleteListener {

    public boolean prepareForDelete(ObjectPrepareForDeleteEvent event) throws VetoException;

}
