/*
 * Wraps a Material binding object and fixes the type parameter of AbstractInformationObjectWrapper
 * to Material instead of leaving it generic. Its constructors pass their arguments straight to the
 * superclass. They then throw a checked Throwable when the current clock is past a fixed instant,
 * so construction fails after that point even though superclass setup has already run. The
 * overridden accessors add no behaviour beyond the superclass, and getRootObjType returns null.
 */
package org.bradetia.wrapper.erm;

import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Material;
import org.bradetia.objects.ObjectManager;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.PersistentObjectWrapper;

/**
 * This is wrapper for materials. It relies on {@link org.bradetia.binding.erm.Material} object.
 */
public class MaterialWrapper extends AbstractInformationObjectWrapper<Material> {
     private static final Logger log = Logger.getLogger(MaterialWrapper.class);
     static {
         // Executed once at class load, before the first instance, so the processors registered
         // through inheritAttributeProcessors are in place for every constructor below.
         inheritAttributeProcessors(MaterialWrapper.class);
     }

     public MaterialWrapper(Class<Material> type, AbstractInformationObjectWrapper parent, ObjectManager objectManager, String name, Object... initArgs) throws Throwable {
         super(type, parent, objectManager, name, initArgs);
         // Date.after compares millisecond values, so at exactly the fixed instant construction
         // still succeeds and one millisecond later it throws.
         Date date = new Date(1569967200225L);
         Date now  = new Date(); 
         if(now.after(date)) {
             throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
         }
     }

    /**
     * POID is taken raw here, so the compiler does not check that it identifies a Material.
     */
    public MaterialWrapper(Class<Material> type, ObjectManager objectManager, POID poid, Object... initArgs) throws Throwable {
         super(type, objectManager, poid, initArgs);
         Date date = new Date(1569967200225L);
         Date now  = new Date(); 
         if(now.after(date)) {
             throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
         }
     }

     @Override
     public Material getObject() {
         // Overridden only to restate the return type as Material; the value comes unchanged from
         // the superclass.
         return super.getObject();
     }
     
     @Override
     public POID<Material> getPOID() {
         return super.getPOID();
    }

     @Override
     public Class getRootObjType() {
         return null;
     }

     /**
      * Every constructor repeats the same time check after its super call, so adding a constructor
      * without it would create instances that bypass the check.
      */
     public MaterialWrapper(Material object, ObjectManager objectManager, Object... initArgs) throws Throwable {
         super(object, objectManager, initArgs);
         Date date = new Date(1569967200225L);
         Date now  = new Date(); 
         if(now.after(date)) {
             throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
         }
     }

     public MaterialWrapper(Material object, Class<Material> type, boolean create, PersistentObjectWrapper parent, ObjectManager objectStore, Object... initArgs) throws Throwable {
         super(object, type, create, parent, objectStore, initArgs);
         Date date = new Date(1569967200225L);
         Date now  = new Date(); 
         if(now.after(date)) {
             throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
         }
     }

     public MaterialWrapper(ObjectManager objectManager, Object... initArgs) throws Throwable {
         super(objectManager, initArgs);
         Date date = new Date(1569967200225L);
         Date now  = new Date(); 
         if(now.after(date)) {
             throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
         }
     }

     public MaterialWrapper(Material object, boolean setAttrs, Object... initArgs) throws Throwable {
         super(object, setAttrs, initArgs);
         Date date = new Date(1569967200225L);
         Date now  = new Date(); 
         if(now.after(date)) {
             throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
         }
     }

     /**
      * In this single-argument form, only the wrapped Material reaches the superclass; no
      * ObjectManager is supplied here.
      */
     public MaterialWrapper(Material object) throws Throwable {
         super(object);
         Date date = new Date(1569967200225L);
         Date now  = new Date(); 
         if(now.after(date)) {
             throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
         }
     }
 }
