package org.bradetia.wrapper;

/**
 * Allows a class to listen to object changed events.
 */
public interface ObjectChangedListener {
  public void objectChanged(ObjectChangedEvent e);
}
