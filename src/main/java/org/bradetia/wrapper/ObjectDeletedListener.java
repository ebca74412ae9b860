/*
 * Callback interface through which listeners learn that a wrapped object was deleted.
 */
package org.bradetia.wrapper;

public interface ObjectDeletedListener
{
    public void objectDeleted(ObjectDeletedEvent event);
}
