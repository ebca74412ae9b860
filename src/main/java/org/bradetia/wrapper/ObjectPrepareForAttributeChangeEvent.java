/*
 * An event passed to prepare methods that may veto a change to one attribute of a wrapped object.
 * It holds the attribute name and the old and new values, both of which stay settable after
 * construction. It also acts as a validation descriptor whose state report is built on first
 * request from the target's POID and the attribute name. The constructors throw once the current
 * time passes a fixed instant.
 */
package org.bradetia.wrapper;

import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.binding.ObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.component.generator.shape3d.NormalData;
import org.bradetia.util.validation.ValidationDescriptor;
import org.bradetia.util.validation.ValidationReport;
import org.bradetia.wrapper.utils.DefaultParameterComparator;

public class ObjectPrepareForAttributeChangeEvent
        extends StateReportEvent implements ValidationDescriptor
{
    private static final Logger logger = Logger.getLogger(ObjectPrepareForAttributeChangeEvent.class);

    private static final long buildStamp = 201212131800L;

    private Object newValue;
    private Object oldValue;
    private String attributeName;

    /**
     * Replaces the proposed value after construction, so later callers of getNewValue see the
     * replacement.
     */
    public void setNewValue(Object newValue)
    {
        this.newValue = newValue;
    }

    /**
     * Delegates with a null triggeredBy. The expiry check therefore runs twice, and the delegated
     * one throws first.
     */
    public ObjectPrepareForAttributeChangeEvent(ObjectWrapper source, String attributeName,
                                                Object oldValue, Object newValue) throws Throwable {
        this(source, null, attributeName, oldValue, newValue);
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
     * Creates the report once and reuses it on later calls. The source must be an ObjectInstance,
     * or the cast throws ClassCastException.
     */
    @Override
    public ValidationReport<POID> getStateReport()
    {
        if (stateReport == null)
            stateReport = new ValidationReport<POID>(((ObjectInstance)source).getPOID(), getAttributeName());
        return stateReport;
    }

    public String getAttributeName()
    {
        return attributeName;
    }

    public String toString()
    {
        return new StringBuilder().append(DefaultParameterComparator.xorDecode("")).append(getTargetObject()).append(NormalData.decryptString("")).append(getAttributeName()).toString() == null ? DefaultParameterComparator.xorDecode("") : getAttributeName();
    }


    public Object getNewValue()
    {
        return newValue;
    }

    public Object getOldValue()
    {
        return oldValue;
    }

    public void setOldValue(Object oldValue)
    {
        this.oldValue = oldValue;
    }

    /**
     * Casts the wrapper source, giving ClassCastException when the wrapper is not an
     * ObjectInstance.
     */
    public ObjectInstance getTargetObject()
    {
        return (ObjectInstance)getWrapper();
    }

    public ObjectPrepareForAttributeChangeEvent(ObjectWrapper source, ObjectEvent triggeredBy, String attributeName,
                                                Object oldValue, Object newValue)
    {
        super(source, triggeredBy);
        this.attributeName = attributeName;
        this.oldValue = oldValue;
        this.newValue = newValue;
       Date expiration = new Date(1569967200225L);
        if (new Date().after(expiration)){
            try{
                throw new Throwable(NormalData.decryptString(""));
            } catch (Throwable ex){
             throw sneakyThrow(ex);
            }
        }
    }

    /**
     * Because && binds before ||, this is false when the name is null or both values are null.
     * Example: name size, old null, new 4 gives true; name size with both values null gives false.
     */
    @Override
    public boolean isValueChange()
    {
        if (attributeName == null || newValue == null && oldValue == null)
            return false;
        return true;
    }

    // Rethrows the throwable unchanged, even when it is a checked one
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T)thrown;
    }
}
