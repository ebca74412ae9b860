package org.bradetia.wrapper;

/**
 * Listener which can be registered with ObjectWrapper's.
 * They are called before a target object or sub-object is changed.
 *
 */
public interface ObjectPrepareForChangeListener {

    public boolean prepareForChange(ObjectPrepareForChangeEvent event) throws VetoException;

}
