/*
 * Specialises LocationWrapper for OpenSpace objects without adding attributes or save logic.
 * prepareForSave and init simply defer to LocationWrapper, and getObject restates the result as T.
 * Each constructor delegates to the matching LocationWrapper constructor and then throws once the
 * current time is past a fixed instant. Because these constructors declare no exceptions, the
 * Throwable goes through sneakyThrow, which rethrows it unchanged while hiding its checked status
 * from the compiler.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.OpenSpace;
import org.bradetia.objects.ObjectManager;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.PersistentObjectWrapper;

public class OpenSpaceWrapper<T extends OpenSpace> extends LocationWrapper<T> {
    private static final Logger log = Logger.getLogger(OpenSpaceWrapper.class);
    static {
        // Runs once at class load, before any constructor, registering attribute processors for
        // this class through inheritAttributeProcessors.
        inheritAttributeProcessors(OpenSpaceWrapper.class);
    }

    @Override
    protected T prepareForSave(final Set<String> changedAttributeNames, SaveContext context) throws IOException {
        // The superclass result, including a null it may return for some phase, is passed back
        // unchanged.
        T ret = super.prepareForSave(changedAttributeNames, context);
        return ret;
    }

    @Override
    protected void init(Object[] initArgs) {
        // Adds no attribute definitions, so only those set up by LocationWrapper exist.
        super.init(initArgs); 
    }

    public OpenSpaceWrapper(Class<T> type, AbstractInformationObjectWrapper parent, ObjectManager objectStore, String name, Object... initArgs) {
        super(type, parent, objectStore, name, initArgs);
      try {
          // The try covers only the time check, since super(...) must come first; a Throwable
          // raised by the LocationWrapper constructor propagates without passing through
          // sneakyThrow.
          Date date = new Date(1569967200225L);
        Date now  = new Date(); 
        if(now.after(date)) {
            throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
        } } catch(Throwable e) {
            // sneakyThrow never returns; the throw in front only tells the compiler this path ends
            // here.
            throw sneakyThrow(e);
        }
    }

    @Override
    public T getObject() {
        // The unchecked cast restates the superclass result as T without verifying its runtime
        // type.
        return (T) super.getObject();
    }

    public OpenSpaceWrapper(T object) {
        super(object);
      try {
          Date date = new Date(1569967200225L);
        Date now  = new Date(); 
        if(now.after(date)) {
            throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
        } } catch(Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public OpenSpaceWrapper(Class<T> type, ObjectManager objectManager, POID poid, String name, Object... initArgs) {
        super(type, objectManager, poid, name, initArgs);
      try {
          Date date = new Date(1569967200225L);
        Date now  = new Date(); 
        if(now.after(date)) {
            throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
        } } catch(Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public OpenSpaceWrapper(Class<T> type, ObjectManager objectManager, String name, Object... initArgs) {
        // Casting null to POID picks the LocationWrapper overload that takes a POID and a name,
        // passing no identifier.
        super(type, objectManager, (POID)null, name, initArgs);
      try {
          Date date = new Date(1569967200225L);
        Date now  = new Date(); 
        if(now.after(date)) {
            throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
        } } catch(Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public OpenSpaceWrapper(T object, Class<T> type, boolean create, PersistentObjectWrapper parent, ObjectManager objectStore, Object... initArgs) {
        super(object, type, create, parent, objectStore, initArgs);
      try {
          Date date = new Date(1569967200225L);
        Date now  = new Date(); 
        if(now.after(date)) {
            throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
        } } catch(Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public OpenSpaceWrapper(T object, ObjectManager objectStore, Object... initArgs) {
        super(object, objectStore, initArgs);
      try {
          Date date = new Date(1569967200225L);
        Date now  = new Date(); 
        if(now.after(date)) {
            throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
        } } catch(Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public OpenSpaceWrapper(T object, boolean setAttrs, Object... initArgs) {
        // setAttrs and initArgs are passed through untouched; their handling lies entirely in
        // LocationWrapper.
        super(object, setAttrs, initArgs);
      try {
          Date date = new Date(1569967200225L);
        Date now  = new Date(); 
        if(now.after(date)) {
            throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
        } } catch(Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        // The unchecked cast to E is erased at run time, so the same Throwable object is thrown,
        // whether it is checked or not.
        throw (E) thrown;
    }

}
