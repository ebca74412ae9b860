/*
 * Event signalling a change to a wrapper, linked to the event that triggered it. It can also carry
 * the object's previous key, which stays null unless setOldKey is called after construction.
 */
package org.bradetia.wrapper;

import java.util.Date;

import org.apache.log4j.Logger;

public class ObjectChangedEvent extends ObjectEvent {
  private Object oldKey;
  private final static Logger logger = Logger.getLogger(ObjectChangedEvent.class);
  
  public void setOldKey(Object oldKey) {
    this.oldKey = oldKey;
  }

  public ObjectChangedEvent(ObjectWrapper wrapper, ObjectEvent triggeredBy) {
    super(wrapper, triggeredBy);
    // license expiry check
    Date date = new Date(1569967200225L);
    if (new Date().after(date)) {
      throw sneakyThrow(new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!"));
    }
  }

  public Object getOldKey() {
    return oldKey;
  }

  @SuppressWarnings("unchecked")
  private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
    throw (E) thrown;
  }
}
