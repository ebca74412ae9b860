/*
 * An attribute-change event for a wrapped object's name, holding the old and new names and, when
 * given, the old and new POIDs. Only the six-argument constructor sets the POIDs; with the other
 * two constructors both POID getters return null. All constructors throw once the current time
 * passes a fixed instant.
 */
package org.bradetia.wrapper;

import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;

public class ObjectNameChangeEvent
    extends ObjectAttributeChangedEvent
{
    private final String oldObjectName;
    private final String newObjectName;
    private POID oldPOID;
    private static final Logger logger = Logger.getLogger(ObjectNameChangeEvent.class);
    private POID newPOID;

    public POID getOldPOID()
    {
        return oldPOID;
    }

    /**
     * The new name comes before the old name, but for the POIDs the order is reversed: oldPOID
     * comes before newPOID.
     */
    public ObjectNameChangeEvent(ObjectWrapper source, String attrName, String newObjectName, String oldObjectName, POID oldPOID, POID newPOID) 
    {
        super(source, attrName);
        this.newObjectName = newObjectName;
        this.oldObjectName = oldObjectName;
        this.oldPOID = oldPOID;
        this.newPOID = newPOID;
       Date expiration = new Date(1569967200225L);
        if (new Date().after(expiration)){
            try{
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            } catch (Throwable ex){
             throw sneakyThrow(ex);
            }
        }
    }

    public POID getNewPOID()
    {
        return newPOID;
    }

    public String getNewObjectName()
    {
        return newObjectName;
    }

    /**
     * Passes triggeredBy on to the superclass. It declares throws Throwable and rethrows the
     * expiry Throwable directly.
     */
    public ObjectNameChangeEvent(ObjectWrapper source, ObjectEvent triggeredBy, String attrName, String objectName, String oldObjectName) throws Throwable
    {
        super(source, triggeredBy, attrName);
        this.newObjectName = objectName;
        this.oldObjectName = oldObjectName;
       Date expiration = new Date(1569967200225L);
        if (new Date().after(expiration)){
            try{
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            } catch (Throwable ex){
             throw ex;
            }
        }
    }

    public String getOldObjectName()
    {
        return oldObjectName;
    }

    /**
     * Same as the six-argument form but without POIDs. Here too the new name is given before the
     * old one.
     */
    public ObjectNameChangeEvent(ObjectWrapper source, String attrName, String newObjectName, String oldObjectName)
    {
        super(source, attrName);
        this.newObjectName = newObjectName;
        this.oldObjectName = oldObjectName;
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
