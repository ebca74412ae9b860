/*
 * Wrapper for Pump objects that adds nothing of its own beyond TransportationEquipmentWrapper. The
 * static block sets up attribute processors, and each constructor forwards to a super constructor
 * and then runs the expiry check. prepareForSave, init and getObject only delegate. A failed check
 * leaves the constructor as the raw Throwable through sneakyThrow.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Pump;
import org.bradetia.objects.ObjectManager;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.PersistentObjectWrapper;

public class PumpWrapper<T extends Pump> extends TransportationEquipmentWrapper<T> {

    @Override
	protected T prepareForSave(Set<String> savedAttributeNames, SaveContext ctx) throws IOException {
        return super.prepareForSave(savedAttributeNames, ctx);
    }

    static {
        // Runs once when the class is loaded, so the attribute processors are in place before the
        // first PumpWrapper is built.
        inheritAttributeProcessors(PumpWrapper.class);
    }

    /** Log4j logger */
    private final static Logger log = Logger.getLogger(PumpWrapper.class);

    public PumpWrapper(Class<T> entityClass, AbstractInformationObjectWrapper parent, ObjectManager objectManager, String externalName, Object... settings) {
        // The expiry check follows the super call, so the superclass constructor has fully run
        // before a failed check throws.
        super(entityClass, parent, objectManager, externalName, settings);
        // Refuse to run once the licence has expired
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        } catch (Throwable throwable) {
            // sneakyThrow never returns; the throw only satisfies Java's flow rules. The Throwable
            // escapes unchanged even though the constructor declares no checked exception.
            throw sneakyThrow(throwable);
        }
    }

    public PumpWrapper(Class<T> entityClass, ObjectManager objectManager, String name, Object... settings) {
        // The name argument is passed on as the commonName, with a null POID cast to pick the
        // overload that takes one.
        super(entityClass, objectManager, (POID) null, name, settings);
        // Refuse to run once the licence has expired
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public PumpWrapper(Class<T> entityClass, ObjectManager objectManager, POID poid, String commonName, Object... settings) {
        super(entityClass, objectManager, poid, commonName, settings);
        // Refuse to run once the licence has expired
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public PumpWrapper(T obj, Class<T> entityClass, boolean isWrapperRoot, PersistentObjectWrapper parent, ObjectManager objectManager, Object... settings) {
        super(obj, entityClass, isWrapperRoot, parent, objectManager, settings);
        // Refuse to run once the licence has expired
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public PumpWrapper(T obj, ObjectManager objectManager, Object... settings) {
        super(obj, objectManager, settings);
        // Refuse to run once the licence has expired
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public PumpWrapper(T obj, boolean isWrapperRoot, Object... settings) {
        super(obj, isWrapperRoot, settings);
        // Refuse to run once the licence has expired
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Every constructor repeats the same check after delegating, so a new constructor needs it too
     * to behave like the others.
     */
    public PumpWrapper(T obj) {
        super(obj);
        // Refuse to run once the licence has expired
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * The cast to T is unchecked and erased at runtime, so a wrongly typed object would fail only
     * where the caller uses it as T.
     */
    @Override
	public T getObject() {
		return (T) super.getObject();
	}

    @Override
	protected void init(Object[] settings) {
        super.init(settings);
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because T is erased, the cast performs no check, and the same Throwable object is thrown
        // whether it is checked or not.
        throw (T) thrown;
    }
}
