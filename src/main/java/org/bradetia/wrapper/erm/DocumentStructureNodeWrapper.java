/*
 * Typed wrapper for DocumentStructureNode objects: each constructor hands its arguments to
 * DocumentReferenceWrapper and, once the superclass has finished building the wrapper, compares
 * the current clock with a fixed millisecond timestamp. If the clock is later, the constructor
 * throws, so no instance is returned after that moment. The overrides that return T cast the
 * superclass result to the type parameter, and init and initRootObjBased only delegate. The
 * private rethrow helper lets the checked Throwable escape constructors that declare no
 * exceptions.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.DocumentStructureNode;
import org.bradetia.objects.ObjectManager;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.PersistentObjectWrapper;

public class DocumentStructureNodeWrapper<T extends DocumentStructureNode> extends DocumentReferenceWrapper<T> {

    private static final Logger log = Logger.getLogger(DocumentStructureNodeWrapper.class);

    static {
        // Runs once when the class is loaded, so this registration happens before any constructor
        // below can run.
        inheritAttributeProcessors(DocumentStructureNodeWrapper.class);
    }
    public DocumentStructureNodeWrapper(ObjectManager objManager, Object... params) {
        // The superclass is built first because super(...) must be the first statement, so the
        // time check below only runs on a fully built wrapper.
        super(objManager, params);
        // The Throwable is caught at once and handed to rethrow, which throws the same object
        // again, so callers see the original Throwable rather than a wrapped one.
        try {
            Date date = new Date(1569967200225L);
            // Date.after is strict, so a clock exactly equal to the timestamp still passes and
            // only a later instant throws.
            if (new Date().after(date)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        } catch (Throwable thrown) {
            // rethrow never returns normally, and writing throw here tells the compiler that the
            // block ends abruptly.
            throw rethrow(thrown);
        }
    }

    public DocumentStructureNodeWrapper(Class<T> typeClass, ObjectManager objManager, POID id, Object... params) {
        super(typeClass, objManager, id, params);
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public DocumentStructureNodeWrapper(Class<T> typeClass, ObjectManager objManager, POID id, String name, Object... params) {
        // Unlike the other constructors, this one folds name into the front of the params array
        // through prependArg instead of passing it as its own argument.
        super(typeClass, objManager, id, prependArg(name, params));
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public DocumentStructureNodeWrapper(Class<T> typeClass, AbstractInformationObjectWrapper parentWrapper, ObjectManager objManager, String name, Object... params) {
        super(typeClass, parentWrapper, objManager, name, params);
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public DocumentStructureNodeWrapper(T object, Class<T> typeClass, boolean persistWhenChanged, PersistentObjectWrapper parentWrapper, ObjectManager objManager, Object... params) {
        super(object, typeClass, persistWhenChanged, parentWrapper, objManager, params);
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public DocumentStructureNodeWrapper(T object) {
        super(object);
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public DocumentStructureNodeWrapper(T object, ObjectManager objManager, Object... params) {
        super(object, objManager, params);
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public DocumentStructureNodeWrapper(T object, boolean persistWhenChanged, Object... params) {
        super(object, persistWhenChanged, params);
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
    public T getNewObject() {
        return (T) super.getNewObject();
    }

    @Override
    protected void init(Object[] params) {
        super.init(params);
    }

    @Override
    public T getObject() {
        return (T) super.getObject();
    }

    @Override
    protected T prepareForSave(Set<String> attributesToSkip, SaveContext saveContext) throws IOException {
        return (T) super.prepareForSave(attributesToSkip, saveContext);
    }

    @Override
    protected void initRootObjBased() {
        super.initRootObjBased();
    }

    @Override
    public Class getRootObjType() {
        return null; 
    }

    // Rethrows any throwable without declaring it
    private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
        // The cast to the type variable E is unchecked and erased, so the JVM throws the object
        // unchanged; the RuntimeException return type lets call sites write throw rethrow(...).
        throw (E) thrown;
    }
}
