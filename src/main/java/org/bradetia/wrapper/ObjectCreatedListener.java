package org.bradetia.wrapper;

/**
 * Listens for events signalling that an ObjectWrapper has been created.
 */
public interface ObjectCreatedListener {
    public void objectCreated(ObjectCreatedEvent e);
}
