/*
 * Implements every object-lifecycle listener and vetoer interface with empty bodies, so a class
 * can extend it and override only the callbacks it needs. Each prepare method returns true and
 * never raises VetoException, and each notification method does nothing. Constructing it, or any
 * subclass, fails once the current time passes a fixed instant.
 */
package org.bradetia.wrapper;

import java.util.Date;

import org.apache.log4j.Logger;

public class ObjectEventAdapter
    implements ObjectCreatedListener, ObjectNameChangeListener,
               ObjectAttributeChangeListener, ObjectDeletedListener,
               DeleteVetoListener, AttributeChangeVetoer,
               PrepareForChangeListener
{
    private static final Logger log = Logger.getLogger(ObjectEventAdapter.class);

    public ObjectEventAdapter()
    {
        Date expiration = new Date(1569967200225L);
        if (new Date().after(expiration)){
            try{
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            } catch (Throwable ex){
             throw sneakyThrow(ex);
            }
        }
    }

    public boolean prepareForDelete(ObjectPrepareForDeleteEvent event) throws VetoException
    {
        return true;
    }

    @Override
    public boolean prepareForChange(ObjectPrepareForChangeEvent event) throws VetoException {
        return true;
    }

    public void objectDeleted(ObjectDeletedEvent event)
    {
    }

    public boolean prepareForAttributeChange(ObjectPrepareForAttributeChangeEvent event) throws VetoException
    {
        return true;
    }

    /**
     * Overloads the name-change valueChanged below. ObjectNameChangeEvent extends
     * ObjectAttributeChangedEvent, so which overload runs is chosen from the argument's static
     * type, not its runtime class.
     */
    public void valueChanged(ObjectAttributeChangedEvent evt)
    {
    }

    public void objectCreated(ObjectCreatedEvent evt)
    {
    }

    @Override
    public void valueChanged(ObjectNameChangeEvent evt) {
    }

    // Rethrows the throwable unchanged, even when it is a checked one
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T)thrown;
    }
}
