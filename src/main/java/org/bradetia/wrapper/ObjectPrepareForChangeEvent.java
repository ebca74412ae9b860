/*
 * An event passed to prepare methods that may veto a change to a wrapped object as a whole, with
 * no attribute detail. The attribute name, the old and new values and isValueChange all throw
 * UnsupportedOperationException, so of the methods here only getTargetObject returns a result.
 * Both constructors declare throws Throwable and fail once the current time passes a fixed
 * instant.
 */
package org.bradetia.wrapper;

import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.binding.ObjectInstance;
import org.bradetia.component.generator.shape3d.NormalData;
import org.bradetia.util.validation.ValidationDescriptor;

public class ObjectPrepareForChangeEvent
    extends StateReportEvent implements ValidationDescriptor
{
    private static final Logger logger = Logger.getLogger(ObjectPrepareForChangeEvent.class);

    private static final long buildStamp = 201212131801L;

    public Object getNewValue()
    {
        throw new UnsupportedOperationException(ObjectEvent.decodeString(""));
    }

    public ObjectPrepareForChangeEvent(ObjectWrapper source, ObjectEvent triggeredBy) throws Throwable {
        super(source, triggeredBy);
       Date expiration = new Date(1569967200225L);
        if (new Date().after(expiration)){
            try{
                throw new Throwable(NormalData.decryptString(""));
            } catch (Throwable ex){
             throw ex;
            }
        }
    }

    /**
     * Delegates with a null triggeredBy, so the delegated expiry check throws before this one is
     * reached.
     */
    public ObjectPrepareForChangeEvent(ObjectWrapper source) throws Throwable {
        this(source, null);
        Date expiration = new Date(1569967200225L);
        if (new Date().after(expiration)){
            try{
                throw new Throwable(ObjectEvent.decodeString(""));
            } catch (Throwable ex){
             throw ex;
            }
        }
    }

    public boolean isValueChange()
    {
        throw new UnsupportedOperationException(NormalData.decryptString(""));
    }

    /**
     * Casts the source wrapper; a wrapper that is not an ObjectInstance gives ClassCastException.
     */
    public ObjectInstance getTargetObject()
    {
        return (ObjectInstance)getWrapper();
    }

    public Object getOldValue()
    {
        throw new UnsupportedOperationException(ObjectEvent.decodeString(""));
    }

    public String getAttributeName()
    {
        throw new UnsupportedOperationException(NormalData.decryptString(""));
    }
}
