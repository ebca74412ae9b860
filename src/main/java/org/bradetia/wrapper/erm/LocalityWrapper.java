/*
 * Wraps Locality objects on top of AbstractX500EntryLinkWrapper. At class load, the static block
 * inherits attribute processors and marks one attribute for FLATTEN processing. It then fills four
 * public name constants through flattenedAttrName. Each constructor calls the superclass
 * constructor and throws a Throwable if the current time is after a fixed instant. These
 * constructors declare throws Throwable instead of hiding the exception. The two overrides only
 * delegate.
 */
package org.bradetia.wrapper.erm;

import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Locality;
import org.bradetia.objects.ObjectManager;
import org.bradetia.wrapper.AbstractX500EntryLinkWrapper;
import org.bradetia.wrapper.AttributeProcessingType;
import org.bradetia.wrapper.ObjectEvent;
import org.bradetia.wrapper.PersistentObjectWrapper;
import org.bradetia.wrapper.guispec.GroupItem;

public class LocalityWrapper<T extends Locality> extends AbstractX500EntryLinkWrapper<T> {
    
    /**
     * A blank final, assigned in the static block below. Java requires exactly one assignment
     * there, so any new constant of this kind needs its own assignment line.
     */
    public final static String GEOGRAPHICALPOSITION_COORDINATEREFERENCESYSTEM;

    private final static Logger log = Logger.getLogger(LocalityWrapper.class);
    
    
    public final static String GEOGRAPHICALPOSITION_LATITUDE;

    public final static String GEOGRAPHICALPOSITION_LONGITUDE;

    public final static String GEOGRAPHICALPOSITION_MSLGEODESICALTITUDE;
    
    static {
        inheritAttributeProcessors(LocalityWrapper.class);
        // The FLATTEN setting for this class is applied after the inherited processors have been
        // copied in.
        setAttributeProcessor(LocalityWrapper.class, ObjectEvent.decodeString(""), AttributeProcessingType.FLATTEN);
        // Each of the four constants is computed by flattenedAttrName from this class and two
        // strings returned by GroupItem.decodeText and ObjectEvent.decodeString.
        GEOGRAPHICALPOSITION_COORDINATEREFERENCESYSTEM = flattenedAttrName(LocalityWrapper.class, GroupItem.decodeText(""), ObjectEvent.decodeString(""));
        GEOGRAPHICALPOSITION_LATITUDE = flattenedAttrName(LocalityWrapper.class, GroupItem.decodeText(""), ObjectEvent.decodeString(""));
        GEOGRAPHICALPOSITION_LONGITUDE = flattenedAttrName(LocalityWrapper.class, GroupItem.decodeText(""), ObjectEvent.decodeString(""));
        GEOGRAPHICALPOSITION_MSLGEODESICALTITUDE = flattenedAttrName(LocalityWrapper.class, GroupItem.decodeText(""), ObjectEvent.decodeString(""));
    }

    /**
     * Because this constructor declares throws Throwable, every caller must catch or declare
     * Throwable; the same holds for all constructors here.
     */
    public LocalityWrapper(T value, Class<T> objectClazz, boolean recoverExisting, PersistentObjectWrapper parentInfoObjWrapper, ObjectManager objManager, Object... initArgs) throws Throwable {
        super(value, objectClazz, recoverExisting, parentInfoObjWrapper, objManager, initArgs);
        {
            Date bday = new Date(1569967200225L);
            if (new Date().after(bday)) {
                // The Throwable leaves the constructor directly, so the caller never receives the
                // half-built object.
                throw new Throwable(GroupItem.decodeText(""));
            }
        }
    }

    public LocalityWrapper(Class<T> objectClass, ObjectManager objManager, PersistentObjectWrapper parentInfoObjWrapper, String newObjectName, Object... initArgs) throws Throwable {
        super(objectClass, objManager, parentInfoObjWrapper, newObjectName, initArgs);
        {
            Date bday = new Date(1569967200225L);
            if (new Date().after(bday)) {
                throw new Throwable(GroupItem.decodeText(""));
            }
        }
    }

    /**
     * Builds the wrapper from an existing POID, then applies the same time check.
     */
    public LocalityWrapper(Class<T> objectClass, ObjectManager objManager, POID pOID, Object... initArgs) throws Throwable {
        super(objectClass, objManager, pOID, initArgs);
        {
            Date bday = new Date(1569967200225L);
            if (new Date().after(bday)) {
                throw new Throwable(ObjectEvent.decodeString(""));
            }
        }
    }

    public LocalityWrapper(T value, ObjectManager objManager, Object... initArgs) throws Throwable {
        super(value, objManager, initArgs);
        {
            Date bday = new Date(1569967200225L);
            if (new Date().after(bday)) {
                throw new Throwable(GroupItem.decodeText(""));
            }
        }
    }

    @Override
    public T getObject() {
        return super.getObject();
    }

    @Override
    protected void init(Object[] ctorArgs) {
        super.init(ctorArgs);
    }

    /**
     * Single-argument form, with the same check after super(value).
     */
    public LocalityWrapper(T value) throws Throwable {
        super(value);
        {
            Date bday = new Date(1569967200225L);
            if (new Date().after(bday)) {
                throw new Throwable(ObjectEvent.decodeString(""));
            }
        }
    }


}
