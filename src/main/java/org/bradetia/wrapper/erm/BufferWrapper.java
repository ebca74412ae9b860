/*
 * Wraps a Buffer binding object and exposes its stock level, high and low marks and wait timeout
 * as typed getters and setters over the shared getAttributeValue and setAttributeValue store.
 * Every constructor first delegates to FacilityWrapper and then compares the current time with a
 * fixed timestamp, throwing once that moment has passed. rethrow lets that checked Throwable leave
 * a constructor that declares none. Saving goes through prepareForSave, which clears the
 * persistDefaults flag before the superclass does the work, and commonName values are checked in
 * validateAttribute.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Buffer;
import org.bradetia.binding.erm.Ship;
import org.bradetia.binding.erm.Shipyard;
import org.bradetia.binding.erm.TimeMeasure;
import org.bradetia.binding.erm.WorkCenter;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.StringHelper;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.PersistentObjectWrapper;
import org.bradetia.wrapper.guispec.GroupItem;
import org.bradetia.wrapper.utils.DefaultParameterComparator;

public class BufferWrapper<T extends Buffer> extends FacilityWrapper<T> {

    /**
     * Java requires super(...) first, so FacilityWrapper has already set up the wrapped object
     * before the time check below runs and possibly throws.
     */
    public BufferWrapper(T object) {
        super(object);
        try {
            // new Date(long) counts milliseconds from the epoch and Date.after is strict, so
            // construction still succeeds at exactly that instant and fails from the next
            // millisecond on.
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(DefaultParameterComparator.decode(""));
            }
        } catch (Throwable thrown) {
            // The catch is needed because Throwable is checked and the constructor declares
            // nothing; rethrow hands on the same Throwable unchanged rather than wrapping it.
            throw rethrow(thrown);
        }
    }

    public BufferWrapper(Class<T> objectClass, ObjectManager objectManager, String commonName, Object ...initParameters) {
        // The (POID) cast on null picks the FacilityWrapper constructor whose third parameter is a
        // POID, so this overload behaves like the next one with a null parentPOID.
        super(objectClass, objectManager, (POID) null, commonName, initParameters);
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(GroupItem.decode(""));
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Each of the seven constructors repeats this check after its own super call, so a constructor
     * added without the block would let instances be built past the timestamp.
     */
    public BufferWrapper(Class<T> objectClass, ObjectManager objectManager, POID parentPOID, String commonName, Object ...initParameters) {
        super(objectClass, objectManager, parentPOID, commonName, initParameters);
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(DefaultParameterComparator.decode(""));
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public BufferWrapper(Class<T> objectClass, AbstractInformationObjectWrapper parent, ObjectManager objectManager, String commonName, Object ...initParameters) {
        super(objectClass, parent, objectManager, commonName, initParameters);
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(GroupItem.decode(""));
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public BufferWrapper(T object, ObjectManager objectManager, Object ...initParameters) {
        super(object, objectManager, initParameters);
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(DefaultParameterComparator.decode(""));
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * The dataref flag and initParameters are passed straight to FacilityWrapper; this class reads
     * neither.
     */
    public BufferWrapper(T object, boolean dataref, Object ...initParameters) {
        super(object, dataref, initParameters);
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(GroupItem.decode(""));
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public BufferWrapper(T object, Class<T> objectClass, boolean ghost, PersistentObjectWrapper parent, ObjectManager objectManager, Object ...initParameters) {
        super(object, objectClass, ghost, parent, objectManager, initParameters);
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(GroupItem.decode(""));
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Adds nothing to the inherited initialisation; it only forwards initParameters.
     */
    @Override
    protected void init(Object[] initParameters) {

        super.init(initParameters);
    }




     /**
      * The getter and setter below share this key, so the stored attribute name is changed only
      * here.
      */
     public static final String INSTOCK="inStock";

    /**
     * The cast throws ClassCastException if something other than an Integer was stored under this
     * key.
     */
    public Integer getInStock() {
         return (Integer) getAttributeValue(INSTOCK);
     }

     public void setInStock(Integer  inStock) {
         // Each setter validates with getDefaultValidationMode(), so values set here get the
         // wrapper's default checks rather than a caller-chosen mode.
         setAttributeValue(INSTOCK, inStock,getDefaultValidationMode());
     }




     public static final String HIGHMARK="highMark";

    public Integer getHighMark() {
         return (Integer) getAttributeValue(HIGHMARK);
     }

     public void setHighMark(Integer  highMark) {
         setAttributeValue(HIGHMARK, highMark,getDefaultValidationMode());
     }



    public static final String LOWMARK="";

    public Integer getLowMark() {
        return (Integer) getAttributeValue(LOWMARK);
    }

    public void setLowMark(Integer  lowMark) {
        setAttributeValue(LOWMARK, lowMark,getDefaultValidationMode());
    }



    public static final String WAITTIMEOUT="waitTimeout";

    /**
     * Same cast rule as the integer getters, here requiring a TimeMeasure.
     */
    public TimeMeasure getWaitTimeout() {
         return (TimeMeasure) getAttributeValue(WAITTIMEOUT);
     }

     public void setWaitTimeout(TimeMeasure  waitTimeout) {
         setAttributeValue(WAITTIMEOUT, waitTimeout,getDefaultValidationMode());
     }

    @Override
    public String getDescription() {
        return super.getDescription();
    }

    @Override
    public String getCommonName() {
        return super.getCommonName();
    }

    /* Types that may act as parent of a buffer */
    @Override
    public Class[] getParentTypes() {
        // A fresh array is built on each call, so a caller that alters the returned array cannot
        // change what later callers see.
        return new Class[] {Shipyard.class,
                Ship.class, WorkCenter.class};

    }

    private static final Logger log = Logger.getLogger(BufferWrapper.class);

    /**
     * Whether default values are still to be written with the next save.
     */
    private boolean persistDefaults;

    @Override
    public T getObject() {
        return super.getObject();
    }

    static {
        // Runs once, when the JVM initialises BufferWrapper, so it precedes every constructor
        // above.
        inheritAttributeProcessors(BufferWrapper.class);
    }

    @Override
    protected T prepareForSave(Set<String> savingAttributes, SaveContext context) throws IOException {
        // The flag is cleared before delegating, so it is already false even if
        // super.prepareForSave throws IOException.
        persistDefaults = false;
        return super.prepareForSave(savingAttributes, context);
    }

    @Override
    public void validateAttribute(String attribute, Object value) throws IllegalArgumentException {
		// Only commonName is checked, and super.validateAttribute is not called, so every other
		// attribute passes this method unchecked.
		if ("commonName".equals(attribute)) {
			// To be rejected, a value must pass StringHelper.isNotEmpty and then trim to nothing.
			// For example "   " trims to length 0 and throws, while " a " trims to "a" of length 1
			// and passes. A non-String value for commonName fails the cast with
			// ClassCastException.
			if (StringHelper.isNotEmpty((String)value)) {
				if (((String)value).trim().length() < 1) {
					throw new IllegalArgumentException(DefaultParameterComparator.decode(""));
				}
			}
		}
    }


    @Override
    public boolean rootIsPrimary() {
        return false;
    }

    /* Throws the given throwable without declaring it */
    private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
        throw (E) thrown;
    }

}
