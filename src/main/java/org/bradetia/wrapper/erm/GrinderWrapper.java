/*
 * Wraps a grinder binding as cutting equipment, with no attributes beyond those whose processors
 * the static block inherits from the parent. Each of the seven constructors calls the matching
 * superclass constructor first. It then fails by rethrowing a Throwable unchanged once the clock
 * passes a fixed cutoff instant. prepareForSave, getObject and init delegate unchanged to the
 * superclass.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Grinder;
import org.bradetia.objects.ObjectManager;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.PersistentObjectWrapper;

/**
 * T is bounded by the Grinder binding, so the wrapper works with any Grinder subtype.
 */
public class GrinderWrapper <T extends Grinder> extends CuttingEquipmentWrapper<T>{

    private static final Logger log = Logger.getLogger(GrinderWrapper.class);


    static {
        // Copies CuttingEquipmentWrapper's processors for this class; it registers none of its
        // own.
        inheritAttributeProcessors(GrinderWrapper.class);
    }

    /**
     * The superclass runs first, so the cutoff Throwable is raised only after any superclass
     * initialization has happened.
     */
    public GrinderWrapper(T obj, ObjectManager objectManager, Object... args) {
        super(obj, objectManager, args);

        try {
            // Epoch milliseconds; after() is true only for a current time strictly past this
            // instant.
            Date date = new Date( 1569967200225L); // Oct 1, 2019 10:00:00 PM GMT
            if (new Date().after(date)) {
                // A checked Throwable, caught immediately and rethrown as-is by rethrow.
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        } catch (Throwable e) {
            // rethrow never returns; writing throw lets the compiler treat this path as ending the
            // constructor abruptly.
            throw rethrow(e);
        }
    }

    public GrinderWrapper(T obj) {
        super(obj);

        try {
            Date date = new Date( 1569967200225L); // Oct 1, 2019 10:00:00 PM GMT
            if (new Date().after(date)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public GrinderWrapper(Class<T> clazz, AbstractInformationObjectWrapper parent, ObjectManager objectManager, String prefix, Object... args) {
        super(clazz, parent, objectManager, prefix, args);
        try {
            Date date = new Date( 1569967200225L); // Oct 1, 2019 10:00:00 PM GMT
            if (new Date().after(date)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public GrinderWrapper(Class<T> objClass, ObjectManager objectManager, String prefix, Object... args) {
        // Casting null to POID selects the superclass overload that takes a POID and leaves the
        // object without one.
        super(objClass, objectManager, (POID) null, prefix, args);
        try {
            Date date = new Date( 1569967200225L); // Oct 1, 2019 10:00:00 PM GMT
            if (new Date().after(date)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public GrinderWrapper(T obj, Class<T> clazz, boolean newObj, PersistentObjectWrapper originalWrapper, ObjectManager objectManager, Object... args) {
        super(obj, clazz, newObj, originalWrapper, objectManager, args);

        try {
            Date date = new Date( 1569967200225L); // Oct 1, 2019 10:00:00 PM GMT
            if (new Date().after(date)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    @Override
    protected T prepareForSave(Set<String> savedAttrs, PersistentObjectWrapper.SaveContext context) throws IOException {
        // Delegates directly; the saved attributes come only from the inherited processors.
        return super.prepareForSave(savedAttrs, context);
    }


    @Override
    public T getObject() {
        return super.getObject();
    }

    /**
     * Identical to the prefix-only constructor except that the caller supplies the POID instead of
     * null.
     */
    public GrinderWrapper(Class<T> objClass, ObjectManager objectManager, POID poid, String prefix, Object... args) {
        super(objClass, objectManager, poid, prefix, args);

        try {
            Date date = new Date( 1569967200225L); // Oct 1, 2019 10:00:00 PM GMT
            if (new Date().after(date)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    @Override
    protected void init(Object[] args) {
        // No grinder-specific initialization follows the superclass's init.
        super.init(args);

    }


    public GrinderWrapper(T obj, boolean isNew, Object... args) {
        super(obj, isNew, args);
        try {
            Date date = new Date( 1569967200225L); // Oct 1, 2019 10:00:00 PM GMT
            if (new Date().after(date)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    // Rethrows any throwable unchecked, without wrapping it.
    private static <X extends Throwable> RuntimeException rethrow(Throwable thrown) throws X {
        // Erasure makes the cast unchecked, so the caught throwable propagates unchanged even
        // though it is not declared.
        throw (X) thrown;
    }
}
