/*
 * Adds nothing to ObjectEvent beyond the expiry check in its constructor; the wrapper and the
 * triggering event go straight to the base class.
 */
package org.bradetia.wrapper;

import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Event signalling that an ObjectWrapper has been created.
 */
public class ObjectCreatedEvent extends ObjectEvent {

  private final static Logger logger = Logger.getLogger(ObjectCreatedEvent.class);

  public ObjectCreatedEvent(ObjectWrapper wrapper, ObjectEvent triggeredBy) {
    super(wrapper, triggeredBy);
    // license expiry check
    Date date = new Date(1569967200225L);
    if (new Date().after(date)) {
      throw sneakyThrow(new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!"));
    }
  }

  /**
   * Lets the constructor throw a checked Throwable without declaring it, since the cast to E is
   * unchecked and erased at run time.
   */
  @SuppressWarnings("unchecked")
  private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
    throw (E) thrown;
  }

}
