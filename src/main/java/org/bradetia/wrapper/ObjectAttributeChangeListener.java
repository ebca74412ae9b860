package org.bradetia.wrapper;

/**
 * Allows a class to listen to attribute changes in an object.
 */
public interface ObjectAttributeChangeListener {

  public void valueChanged(ObjectAttributeChangedEvent e);

}
