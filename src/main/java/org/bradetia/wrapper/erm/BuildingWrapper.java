/*
 * Wraps a Building binding object on top of LocationWrapper, adding no attributes of its own. Each
 * of its seven constructors delegates to LocationWrapper and then throws a Throwable carrying a
 * fixed message once the current time is past a fixed timestamp. rethrow gets that checked
 * Throwable out of constructors that have no throws clause. init, getObject and prepareForSave
 * only forward to the superclass, and the static block passes this class to
 * inheritAttributeProcessors once at class initialisation.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Building;
import org.bradetia.objects.ObjectManager;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.PersistentObjectWrapper;

public class BuildingWrapper<T extends Building> extends LocationWrapper<T> {

    public BuildingWrapper(T object) {
        // LocationWrapper is built first, as Java demands, so the time check below runs only after
        // the superclass constructor returns normally; if that constructor throws, the check is
        // never reached.
        super(object);
        try {
            // Date.after is strict, so the instant equal to this timestamp still passes and any
            // later time throws.
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        } catch (Throwable thrown) {
            // Passing the Throwable through rethrow keeps it unchanged, so callers see exactly
            // this Throwable rather than a wrapper around it.
            throw rethrow(thrown);
        }
    }

    public BuildingWrapper(T object, ObjectManager objectManager, Object ...initParameters) {
        super(object, objectManager, initParameters);
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * dataref and initParameters go untouched to LocationWrapper.
     */
    public BuildingWrapper(T object, boolean dataref, Object ...initParameters) {
        super(object, dataref, initParameters);
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public BuildingWrapper(T object, Class<T> objectClass, boolean ghost, PersistentObjectWrapper parent, ObjectManager objectManager, Object ...initParameters) {
        super(object, objectClass, ghost, parent, objectManager, initParameters);
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public BuildingWrapper(Class<T> objectClass, ObjectManager objectManager, String commonName, Object ...initParameters) {
        // The cast on null selects the LocationWrapper constructor taking a POID, making this
        // equivalent to the next constructor with parentPOID set to null.
        super(objectClass, objectManager, (POID) null, commonName, initParameters);
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public BuildingWrapper(Class<T> objectClass, ObjectManager objectManager, POID parentPOID, String commonName, Object ...initParameters) {
        super(objectClass, objectManager, parentPOID, commonName, initParameters);
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Unlike the POID forms, this one takes the parent as a wrapper object and hands it to
     * LocationWrapper together with the object manager.
     */
    public BuildingWrapper(Class<T> objectClass, AbstractInformationObjectWrapper parent, ObjectManager objectManager, String commonName, Object ...initParameters) {
        super(objectClass, parent, objectManager, commonName, initParameters);
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    protected void init(Object[] initParameters) {

        // Nothing is added to the inherited initialisation.
        super.init(initParameters);
    }


    private static final Logger log = Logger.getLogger(BuildingWrapper.class);

    @Override
    public T getObject() {
        return super.getObject();
    }

    static {
        // Executed once when BuildingWrapper is initialised, before any of its constructors run.
        inheritAttributeProcessors(BuildingWrapper.class);
    }

    @Override
    protected T prepareForSave(Set<String> savingAttributes, SaveContext context) throws IOException {
        // There is no state of its own to reset, so saving is left entirely to LocationWrapper.
        return super.prepareForSave(savingAttributes, context);
    }

    /* Throws the given throwable without declaring it */
    private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
