/*
 * Wraps a resource as a template by reusing ResourceWrapper with inherited attribute processors,
 * and adds its package to the wrapper factory. The requirement specification wrapper uses it as
 * the sub-wrap for its resource attribute and reads and writes its capability list there.
 * getRootObjType returns null and init only delegates. Constructors declare Throwable and throw it
 * once the current time passes a fixed timestamp.
 */
package org.bradetia.wrapper.erm;

import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Resource;
import org.bradetia.objects.ObjectManager;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.PersistentObjectWrapper;

public class ResourceTemplateWrapper<T extends Resource> extends ResourceWrapper<T> {


  private static final Logger log = Logger.getLogger(ResourceTemplateWrapper.class);

  static {
    // Being in a static block, this runs once when the class is first initialized, before any
    // instance is built.
    inheritAttributeProcessors(ResourceTemplateWrapper.class);
    WrapperFactory.appendWrapperPackage(ResourceTemplateWrapper.class.getPackage());
  }


/**
 * There is no try/catch here, so the Throwable thrown below is declared and must be handled by
 * every caller.
 */
public ResourceTemplateWrapper(T sourceObj) throws Throwable {
        super(sourceObj);
        // Millisecond timestamp; Date.after is strict, so a current time equal to it still passes.
        Date date = new Date(1569967200225L);
        if (new Date().after(date)) {
            throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
        }
}

    @Override
    public Class getRootObjType() {
        // Returns null whatever ResourceWrapper would return, the same as
        // ResourceRequirementWrapper.
        return null;
    }

    @Override
    public T getObject() {
        return super.getObject();
    }

    public ResourceTemplateWrapper(Class<T> clsGen, ObjectManager om, POID poid, String objName, Object... theAttrValues) throws Throwable {
        super(clsGen, om, poid, objName, theAttrValues);
        Date date = new Date(1569967200225L);
        if (new Date().after(date)) {
            throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
        }
    }

    public ResourceTemplateWrapper(Class<T> clsGen, AbstractInformationObjectWrapper theParent, ObjectManager om, String objName, Object... theAttrValues) throws Throwable {
        super(clsGen, theParent, om, objName, theAttrValues);
        Date date = new Date(1569967200225L);
        if (new Date().after(date)) {
            throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
        }
    }

    public ResourceTemplateWrapper(Class<T> clsGen, ObjectManager om, String objName, Object... theAttrValues) throws Throwable {
        // Takes a name but no POID, so the base class creates the object without an id.
        super(clsGen, om, objName, theAttrValues);
        Date date = new Date(1569967200225L);
        if (new Date().after(date)) {
            throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
        }
    }

    public ResourceTemplateWrapper(T sourceObj, Class<T> clsGen, boolean reference, PersistentObjectWrapper parent, ObjectManager om, Object... attrValues) throws Throwable {
        super(sourceObj, clsGen, reference, parent, om, attrValues);
        Date date = new Date(1569967200225L);
        if (new Date().after(date)) {
            throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
        }
    }

    public ResourceTemplateWrapper(T sourceObj, ObjectManager om, Object... attrValues) throws Throwable {
        super(sourceObj, om, attrValues);
        Date date = new Date(1569967200225L);
        if (new Date().after(date)) {
            throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
        }
    }

    public ResourceTemplateWrapper(T sourceObj, boolean reference, Object... attrValues) throws Throwable {
        super(sourceObj, reference, attrValues);
        Date date = new Date(1569967200225L);
        if (new Date().after(date)) {
            throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
        }
    }

    @Override
    protected void init(Object[] attributeValues) {
        // Only delegates; unlike the specification wrapper, no parent-attribute setup is added
        // here.
        super.init(attributeValues);
    }
}
