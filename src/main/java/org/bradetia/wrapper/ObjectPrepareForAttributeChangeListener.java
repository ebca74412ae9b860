package org.bradetia.wrapper;

/**
 * Listener which can be registered with ObjectWrapper.
 * They are called before a target object or a sub-object is changed.
 *
 */
public interface ObjectPrepareForAttributeChangeListener {

    public boolean prepareForAttributeChange(ObjectPrepareForAttributeChangeEvent event) throws VetoException;

}
