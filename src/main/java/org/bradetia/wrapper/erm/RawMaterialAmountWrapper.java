/*
 * Wrapper for RawMaterialAmount objects built directly on AbstractInformationObjectWrapper. Its
 * seven constructors each call a superclass constructor and then run the expiry check, rethrowing
 * a failure through sneakyThrow without declaring it. getObject and prepareForSave delegate, and
 * getRootObjType reports no root type.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.RawMaterialAmount;
import org.bradetia.objects.ObjectManager;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.PersistentObjectWrapper;

public class RawMaterialAmountWrapper<T extends RawMaterialAmount> extends AbstractInformationObjectWrapper<T> {

    /**
     * Returns null instead of a class, so any code using the root type must handle null for this
     * wrapper.
     */
    @Override
	public Class getRootObjType() {
    	return null;
    }

    @Override
	public T getObject() {
		// The cast to T is unchecked and erased, so a mismatched object surfaces only where the
		// caller uses the result as T.
		return (T) super.getObject();
	}

    /** Log4j logger */
    private final static Logger log = Logger.getLogger(RawMaterialAmountWrapper.class);

    /**
     * The parent wrapper and externalName go to the superclass, and the check runs only after that
     * constructor returns.
     */
    public RawMaterialAmountWrapper(Class<T> entityClass, AbstractInformationObjectWrapper parent, ObjectManager objectManager, String externalName, Object... settings) {
        super(entityClass, parent, objectManager, externalName, settings);
        // Refuse to run once the licence has expired
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        } catch (Throwable throwable) {
            // sneakyThrow never returns, so the Throwable leaves the constructor unchanged and
            // callers see it without any throws clause.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Takes a POID but no common name, unlike the matching Pump constructor.
     */
    public RawMaterialAmountWrapper(Class<T> entityClass, ObjectManager objectManager, POID poid, Object... settings) {
        super(entityClass, objectManager, poid, settings);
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

    public RawMaterialAmountWrapper(T obj, Class<T> entityClass, boolean isWrapperRoot, PersistentObjectWrapper parent, ObjectManager objectManager, Object... settings) {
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

    public RawMaterialAmountWrapper(T obj, ObjectManager objectManager, Object... settings) {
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

    public RawMaterialAmountWrapper(T obj, boolean isWrapperRoot, Object... settings) {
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
     * Every constructor here ends with the same check, so a caller of any of them gets the same
     * failure once the expiry point has passed.
     */
    public RawMaterialAmountWrapper(T obj) {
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
     * Built from the ObjectManager alone, with no entity class or object passed on.
     */
    public RawMaterialAmountWrapper(ObjectManager objectManager, Object... settings) {
        super(objectManager, settings);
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
     * Adds nothing to the save; the superclass handles savedAttributeNames and the context.
     */
    @Override
	protected T prepareForSave(Set<String> savedAttributeNames, SaveContext ctx) throws IOException {
        return super.prepareForSave(savedAttributeNames, ctx);
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased, so the cast checks nothing and the original Throwable is thrown as it is.
        throw (T) thrown;
    }
}
