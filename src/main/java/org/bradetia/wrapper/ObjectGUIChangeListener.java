/*
 * Callback interface notified when a wrapped object's GUI description changes.
 */
package org.bradetia.wrapper;

public interface ObjectGUIChangeListener
{
    public void guiChanged(ObjectGUIDescriptionEvent event);
}
