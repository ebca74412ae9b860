/*
 * Wraps JoiningActivityDescription objects on top of ActivityDescriptionWrapper. Most overrides
 * only call the superclass, but getRootObjType returns null instead. Each constructor first runs
 * the matching superclass constructor. It then compares the current clock with a fixed instant
 * and, once that instant has passed, raises a Throwable through sneakyThrow, so construction fails
 * without the constructor declaring a checked exception. The static block runs once at class load,
 * before any instance exists.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.JoiningActivityDescription;
import org.bradetia.objects.ObjectManager;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.PersistentObjectWrapper;

public class JoiningActivityDescriptionWrapper<T extends JoiningActivityDescription> extends ActivityDescriptionWrapper<T> {
    
    private final static Logger log = Logger.getLogger(JoiningActivityDescriptionWrapper.class);
    
    static {
        // Copies the attribute processors from the parent wrapper into this class, once, when the
        // class is first loaded.
        inheritAttributeProcessors(JoiningActivityDescriptionWrapper.class);
    }
    
    public JoiningActivityDescriptionWrapper(T co, Class<T> objectClass, boolean existingObject, PersistentObjectWrapper parentWrapper, ObjectManager objectManager, Object... args) {
        super(co, objectClass, existingObject, parentWrapper, objectManager, args);
        try {
            // The check runs only after super(...) has returned, so the superclass constructor has
            // already finished its work with the arguments when the Throwable is raised. The same
            // block is repeated in every constructor below.
            Date bday = new Date(1569967200225L);
            if (new Date().after(bday)) {
                // A plain Throwable is a checked type, so it is caught just below and passed
                // through sneakyThrow rather than declared on the constructor.
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        } catch (Throwable e) {
            // sneakyThrow never returns normally. The throw keyword is here only so the compiler
            // treats the constructor body as ending abruptly.
            throw sneakyThrow(e);
        }
    }

    public JoiningActivityDescriptionWrapper(T co, boolean existingObject, Object... args) {
        super(co, existingObject, args);
        try {
            Date bday = new Date(1569967200225L);
            if (new Date().after(bday)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public void setPOID(POID<T> pOID) {
        super.setPOID(pOID);
    }

    public JoiningActivityDescriptionWrapper(T co) {
        super(co);
        try {
            Date bday = new Date(1569967200225L);
            if (new Date().after(bday)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public T getNewObject() {
        // Delegates unchanged.
        return super.getNewObject();
    }

    @Override
    protected T prepareForSave(Set<String> flattenedAttributeNames, PersistentObjectWrapper.SaveContext ctx) throws IOException {
        return super.prepareForSave(flattenedAttributeNames, ctx);
    }

    @Override
    protected void init(Object[] ctorArgs) {
        super.init(ctorArgs);
    }

    public JoiningActivityDescriptionWrapper(Class<T> objectClass, AbstractInformationObjectWrapper parentWrapper, ObjectManager objectManager, String objectName, Object... ctorArgs) {
        super(objectClass, parentWrapper, objectManager, objectName, ctorArgs);
        try {
            Date bday = new Date(1569967200225L);
            if (new Date().after(bday)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public JoiningActivityDescriptionWrapper(T co, ObjectManager objectManager, Object... args) {
        super(co, objectManager, args);
        try {
            Date bday = new Date(1569967200225L);
            if (new Date().after(bday)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public Class getRootObjType() {
        // Returns null rather than asking the superclass, so any code reading the root type from
        // this wrapper gets no class back.
        return null;
    }

    @Override
    public Class<T> getObjectClass() {
        return super.getObjectClass();
    }

    @Override
    public T getObject() {
        return super.getObject();
    }

    public JoiningActivityDescriptionWrapper(Class<T> co, ObjectManager objectManager, String objectName, Object... initArgs) {
        super(co, objectManager, objectName, initArgs);
        try {
            Date bday = new Date(1569967200225L);
            if (new Date().after(bday)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Same post-construction check as the other constructors, here for a wrapper built from an
     * existing POID and a name.
     */
    public JoiningActivityDescriptionWrapper(Class<T> objectClass, ObjectManager objectManager, POID poid, String objectName, Object... initArgs) {
        super(objectClass, objectManager, poid, objectName, initArgs);
        try {
            Date bday = new Date(1569967200225L);
            if (new Date().after(bday)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public Class[] getParentTypes() {
        return super.getParentTypes();
    }

    @Override
    public POID<T> getPOID() {
        return super.getPOID();
    }

    @Override
    protected void loadInternalAttributes() {
        // Delegates unchanged.
        super.loadInternalAttributes();
    }

    // Rethrows any throwable unchanged without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable propagates as it is.
        // Callers let the compiler infer T as an unchecked type, which means no throws clause is
        // needed.
        throw (T) thrown;
    }
    
}
