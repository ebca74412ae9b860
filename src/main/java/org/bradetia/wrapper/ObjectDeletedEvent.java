/*
 * An event marking that a wrapped object was deleted, carrying the wrapper as its source and the
 * event that caused it. Construction fails once the clock passes a fixed instant.
 */
package org.bradetia.wrapper;

import java.util.Date;

import org.apache.log4j.Logger;

public class ObjectDeletedEvent extends ObjectEvent
{
    private static final Logger logger = Logger.getLogger(ObjectDeletedEvent.class);

    public ObjectDeletedEvent(ObjectWrapper source, ObjectEvent triggeredBy)
    {
        super(source, triggeredBy);
       // The expiry check runs on every construction, after the superclass constructor has already
       // run its own.
       Date expiration = new Date(1569967200225L);
        if (new Date().after(expiration)){
            try{
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            } catch (Throwable ex){
             throw sneakyThrow(ex);
            }
        }
    }

    // Rethrows the throwable unchanged, even when it is a checked one
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T)thrown;
    }
}
