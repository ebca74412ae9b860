/*
 * Wraps a MaterialStock binding object in the AbstractInformationObjectWrapper machinery and adds
 * no attributes of its own. Each constructor first delegates to the matching superclass
 * constructor. It then compares the current time with a fixed instant and throws a checked
 * Throwable once that instant has passed, so no instance can be obtained afterwards. getObject and
 * getPOID only restate the superclass results for the type parameter, and getRootObjType reports
 * no root type.
 */
package org.bradetia.wrapper.erm;

import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.MaterialStock;
import org.bradetia.objects.ObjectManager;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.PersistentObjectWrapper;

public class MaterialStockWrapper<T extends MaterialStock> extends AbstractInformationObjectWrapper<T> {
    private static final Logger log = Logger.getLogger(MaterialStockWrapper.class);
    static {
        // Runs once when the class loads, before any constructor, to register attribute processors
        // for this class through inheritAttributeProcessors.
        inheritAttributeProcessors(MaterialStockWrapper.class);
    }

    public MaterialStockWrapper(T object) throws Throwable {
        super(object);
        // The check runs after super(...) has finished, so superclass setup still happens even
        // when this constructor then throws. Date.after is false for an equal instant, so only a
        // strictly later clock fails.
        Date date = new Date(1569967200225L);
        Date now  = new Date(); 
        if(now.after(date)) {
            throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
        }
    }

    public MaterialStockWrapper(Class<T> type, AbstractInformationObjectWrapper parent, ObjectManager objectManager, String name, Object... initArgs) throws Throwable {
        super(type, parent, objectManager, name, initArgs);
        Date date = new Date(1569967200225L);
        Date now  = new Date(); 
        if(now.after(date)) {
            throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
        }
    }
    
    @Override
    public Class getRootObjType() {
        // Returning null means this wrapper names no root object class.
        return null;
    }
    
    public MaterialStockWrapper(Class<T> type, ObjectManager objectManager, POID poid, Object... initArgs) throws Throwable {
        super(type, objectManager, poid, initArgs);
        Date date = new Date(1569967200225L);
        Date now  = new Date(); 
        if(now.after(date)) {
            throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
        }
    }

    @Override
    public T getObject() {
        // The cast to T is unchecked; it restates the superclass result as T and does not verify
        // its runtime type.
        return (T)super.getObject();
    }
    
    @Override
    public POID<T> getPOID() {
        return super.getPOID();
    }

    /**
     * Same delegate-then-check pattern as the other constructors; only the superclass overload
     * chosen differs.
     */
    public MaterialStockWrapper(T object, ObjectManager objectManager, Object... initArgs) throws Throwable {
        super(object, objectManager, initArgs);
        Date date = new Date(1569967200225L);
        Date now  = new Date(); 
        if(now.after(date)) {
            throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
        }
    }

    public MaterialStockWrapper(T object, Class<T> type, boolean create, PersistentObjectWrapper parent, ObjectManager objectStore, Object... initArgs) throws Throwable {
        super(object, type, create, parent, objectStore, initArgs);
        Date date = new Date(1569967200225L);
        Date now  = new Date(); 
        if(now.after(date)) {
            throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
        }
    }

    public MaterialStockWrapper(ObjectManager objectManager, Object... initArgs) throws Throwable {
        super(objectManager, initArgs);
        Date date = new Date(1569967200225L);
        Date now  = new Date(); 
        if(now.after(date)) {
            throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
        }
    }

    /**
     * setAttrs is passed through unchanged; whatever it controls happens inside the superclass
     * constructor.
     */
    public MaterialStockWrapper(T object, boolean setAttrs, Object... initArgs) throws Throwable {
        super(object, setAttrs, initArgs);
        Date date = new Date(1569967200225L);
        Date now  = new Date(); 
        if(now.after(date)) {
            throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
        }
    }
}
