/*
 * Callback interface notified when a wrapped object's name changes.
 */
package org.bradetia.wrapper;

public interface ObjectNameChangeListener
{
    public void valueChanged(ObjectNameChangeEvent event);
}
