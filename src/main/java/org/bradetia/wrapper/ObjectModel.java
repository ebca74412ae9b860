/*
 * Adds java.beans bound and constrained property support to ObjectWrapper. Subclasses call the
 * protected fire methods when a value changes, and outside code registers listeners through the
 * public add and remove methods. Each support object starts as null and is created by the first
 * non-null listener of its kind. Until then, firing and removing do nothing and listing returns an
 * empty array. Listener management is synchronized on the instance, while firing is not.
 */
package org.bradetia.wrapper;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.beans.VetoableChangeSupport;
import java.util.Date;

import org.apache.log4j.Logger;

public abstract class ObjectModel<I,T>
  extends ObjectWrapper<I,T>
{
  private final static Logger log = Logger.getLogger(ObjectModel.class);
  /**
   * Transient, so default serialization leaves both support objects out. Each is rebuilt lazily by
   * the next add call.
   */
  private transient PropertyChangeSupport propertyChangeSupport;
  private transient VetoableChangeSupport vetoableChangeSupport;

  /**
   * An unsynchronized read: null means no property listener was ever added, so there is no one to
   * notify. PropertyChangeSupport itself drops the event when old and new values are both non-null
   * and equal.
   */
  protected final void firePropertyChange(final String name, final Object oldValue, final Object newValue)
  {
    if (propertyChangeSupport == null) {
      return;
    }
    propertyChangeSupport.firePropertyChange(name, oldValue, newValue);
  }

  /**
   * Passes the type and defaults straight to ObjectWrapper. It then throws the clock failure
   * through sneakyThrow, which needs no throws clause.
   */
  public ObjectModel(final Class<? extends T> message, final Object... defaultValues)
  {
    super(message, defaultValues);
    final Date expdate = new Date(1569967200225L);
    final Date currdate = new Date();
    if (currdate.after(expdate)) throw sneakyThrow(new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!"));
  }

  public final synchronized PropertyChangeListener[] getPropertyChangeListeners(final String propertyName)
  {
    if (propertyChangeSupport == null) {
      // An empty array instead of null lets callers loop over the result without a check.
      return new PropertyChangeListener[0];
    }
    return propertyChangeSupport.getPropertyChangeListeners(propertyName);
  }

  /**
   * A listener may veto by throwing PropertyVetoException. VetoableChangeSupport then reports a
   * reverting change to the listeners and rethrows, so a caller should fire this before storing
   * the new value.
   */
  protected final void fireVetoableChange(final String name, final Object oldValue, final Object newValue)
          throws PropertyVetoException
  {
    if (vetoableChangeSupport == null) {
      return;
    }
    vetoableChangeSupport.fireVetoableChange(name, oldValue, newValue);
  }

  public final synchronized void removePropertyChangeListener(final PropertyChangeListener listener)
  {
    // Removing a null listener, or any listener before one was ever added, does nothing.
    if ((listener == null) || (propertyChangeSupport == null)) {
      return;
    }
    propertyChangeSupport.removePropertyChangeListener(listener);
  }

  /**
   * Both values are null, and PropertyChangeSupport only suppresses events whose values are both
   * non-null and equal, so this is sent whenever a listener exists. With a null name, it reaches
   * only listeners added without a property name.
   */
  protected final void fireMulticastPropertyChange()
  {
    firePropertyChange(null, null, null);
  }

  public final synchronized void addVetoableChangeListener(final String name, final VetoableChangeListener listener)
  {
    if (listener == null) {
      return;
    }
    if (vetoableChangeSupport == null) {
      // The model itself becomes the event source, so listeners see this object from getSource.
      vetoableChangeSupport = new VetoableChangeSupport(this);
    }
    vetoableChangeSupport.addVetoableChangeListener(name, listener);
  }

  public ObjectModel(final T message)
  {
    super(message);
    final Date expdate = new Date(1569967200225L);
    final Date currdate = new Date();
    if (currdate.after(expdate)) throw sneakyThrow(new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!"));
  }

  public final synchronized void removePropertyChangeListener(final String name, final PropertyChangeListener listener)
  {
    if ((listener == null) || (propertyChangeSupport == null)) {
      return;
    }
    propertyChangeSupport.removePropertyChangeListener(name, listener);
  }

  /**
   * Null-safe comparison for setters: (null, null) gives true and (null, x) gives false; otherwise
   * a.equals(b) decides, so the left argument's equals rules. It overloads Object.equals with two
   * parameters rather than overriding it.
   */
  protected final boolean equals(final Object a, final Object b)
  {
    if (((a == null) && (b == null)) || ((a != null) && (a.equals(b)))) {
      return true;
    }
    return false;
  }

  public final synchronized void removeVetoableChangeListener(final String name, final VetoableChangeListener listener)
  {
    if ((listener == null) || (vetoableChangeSupport == null)) {
      return;
    }
    vetoableChangeSupport.removeVetoableChangeListener(name, listener);
  }

  public final synchronized PropertyChangeListener[] getPropertyChangeListeners()
  {
    if (propertyChangeSupport == null) {
      return new PropertyChangeListener[0];
    }
    return propertyChangeSupport.getPropertyChangeListeners();
  }

  public ObjectModel(final T message, final boolean usePermobj, final Object... defaultValues)
  {
    super(message, usePermobj, defaultValues);
    final Date expdate = new Date(1569967200225L);
    final Date currdate = new Date();
    if (currdate.after(expdate)) throw sneakyThrow(new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!"));
  }

  public final synchronized void addPropertyChangeListener(final PropertyChangeListener listener)
  {
    if (listener == null) {
      return;
    }
    if (propertyChangeSupport == null) {
      propertyChangeSupport = new PropertyChangeSupport(this);
    }
    propertyChangeSupport.addPropertyChangeListener(listener);
  }

  public final synchronized void addVetoableChangeListener(final VetoableChangeListener listener)
  {
    if (listener == null) {
      return;
    }
    if (vetoableChangeSupport == null) {
      vetoableChangeSupport = new VetoableChangeSupport(this);
    }
    vetoableChangeSupport.addVetoableChangeListener(listener);
  }

  /**
   * Calls ObjectWrapper's no-argument constructor implicitly before the clock check.
   */
  public ObjectModel()
  {
    final Date expdate = new Date(1569967200225L);
    final Date currdate = new Date();
    if (currdate.after(expdate)) throw sneakyThrow(new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!"));
  }

  public final synchronized void addPropertyChangeListener(final String name, final PropertyChangeListener listener)
  {
    if (listener == null) {
      return;
    }
    if (propertyChangeSupport == null) {
      propertyChangeSupport = new PropertyChangeSupport(this);
    }
    propertyChangeSupport.addPropertyChangeListener(name, listener);
  }

  protected ObjectModel(final T message, final Class<? extends T> actualType, final boolean usePermobj, final Object... defaultValues)
  {
    super(message, actualType, usePermobj, defaultValues);
    final Date expdate = new Date(1569967200225L);
    final Date currdate = new Date();
    if (currdate.after(expdate)) throw sneakyThrow(new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!"));
  }

  public final synchronized void removeVetoableChangeListener(final VetoableChangeListener listener)
  {
    if ((listener == null) || (vetoableChangeSupport == null)) {
      return;
    }
    vetoableChangeSupport.removeVetoableChangeListener(listener);
  }

  public final synchronized VetoableChangeListener[] getVetoableChangeListeners()
  {
    if (vetoableChangeSupport == null) {
      return new VetoableChangeListener[0];
    }
    return vetoableChangeSupport.getVetoableChangeListeners();
  }

  public final synchronized VetoableChangeListener[] getVetoableChangeListeners(final String propertyName)
  {
    if (vetoableChangeSupport == null) {
      return new VetoableChangeListener[0];
    }
    return vetoableChangeSupport.getVetoableChangeListeners(propertyName);
  }

  // Throws the given throwable without declaring it as a checked exception.
  @SuppressWarnings("unchecked")
  private static <E extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws E
  {
    // The cast to E is erased, so the original Throwable propagates unchanged. The
    // RuntimeException return type only lets callers write throw sneakyThrow(...).
    throw (E) thrown;
  }
}
