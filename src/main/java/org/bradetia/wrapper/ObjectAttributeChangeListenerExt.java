/*
 * Base listener that, while debug logging is enabled on the wrapper event log, records the event
 * being handled on the wrapper for the length of the subclass callback. valueChanged is final, so
 * the record is set before changedEvent runs and cleared when it returns.
 */
package org.bradetia.wrapper;

import java.util.Date;

import org.apache.log4j.Logger;

public abstract class ObjectAttributeChangeListenerExt implements ObjectAttributeChangeListener {
    private ObjectWrapper wrapper;
    private final static Logger logger = Logger.getLogger(ObjectAttributeChangeListenerExt.class);
    
    public ObjectAttributeChangeListenerExt(ObjectWrapper wrapper) throws Throwable {
        this.wrapper = wrapper;
        // license expiry check
        Date date = new Date(1569967200225L);
        if (new Date().after(date)) {
            throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
        }
    }
    
    public abstract void changedEvent(ObjectAttributeChangedEvent e);
    
    @Override
    public final void valueChanged(ObjectAttributeChangedEvent e) {
        // With a null wrapper, only the subclass callback runs.
        if (null!=wrapper && ObjectWrapper.eventLog.isDebugEnabled()) {
            wrapper.setLastReceivedEvent(e);
        }
        changedEvent(e);
        if (null!=wrapper && ObjectWrapper.eventLog.isDebugEnabled()) {
            wrapper.setLastReceivedEvent(null);
        }
    }
}
