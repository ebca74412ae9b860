/*
 * Wraps an InetOrgPerson binding in the base X.500 entry link wrapper without adding attributes;
 * the getObject, prepareForSave and init overrides only delegate. Each constructor calls the
 * matching base constructor and then throws a Throwable, undeclared through sneakyThrow, once the
 * system clock passes a fixed instant, so no instance can be constructed after it.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.InetOrgPerson;
import org.bradetia.objects.ObjectManager;
import org.bradetia.wrapper.AbstractX500EntryLinkWrapper;
import org.bradetia.wrapper.PersistentObjectWrapper;

public class InetOrgPersonWrapper<T extends InetOrgPerson> extends AbstractX500EntryLinkWrapper<T> {

    private static final Logger log = Logger.getLogger(InetOrgPersonWrapper.class);

    @Override
    public T getObject() {
        return super.getObject();
    }

    public InetOrgPersonWrapper(Class<T> cls, ObjectManager om, POID poid, String path) {
        super(cls, om, poid, path);
        // Compares against the same fixed instant as the other constructors; the message is thrown
        // as a plain Throwable, so a caller's catch of Exception will not intercept it.
        if(new Date().after(new Date(1569967200225l))){throw sneakyThrow(new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!"));}

    }

    public InetOrgPersonWrapper(T object, Class<T> cls, boolean load, PersistentObjectWrapper parent, ObjectManager om, Object... attribVals) {
        super(object, cls, load, parent, om, attribVals);
        if(new Date().after(new Date(1569967200225l))){throw sneakyThrow(new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!"));}

    }

    @Override
    protected T prepareForSave(Set<String> attributes, SaveContext context) throws IOException {
        return super.prepareForSave(attributes, context);
    }

    public InetOrgPersonWrapper(T object, ObjectManager om) {
        // An empty array is passed explicitly for the base varargs parameter, so no initial
        // attribute values are supplied.
        super(object, om, new Object[0]);
        if(new Date().after(new Date(1569967200225l))){throw sneakyThrow(new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!"));}

    }

    public InetOrgPersonWrapper(T object) {
        super(object);
        if(new Date().after(new Date(1569967200225l))){throw sneakyThrow(new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!"));}

    }

    public InetOrgPersonWrapper(Class<T> cls, ObjectManager om, String name) {
        super(cls, om, (POID) null, name);
        if(new Date().after(new Date(1569967200225l))){throw sneakyThrow(new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!"));}

    }

    public InetOrgPersonWrapper(T object, boolean autoLoad, Object... attribVals) {
        super(object, autoLoad, attribVals);
        if(new Date().after(new Date(1569967200225l))){throw sneakyThrow(new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!"));}

    }

    @Override
    protected void init(Object[] initArgs) {
        super.init(initArgs);
    }

    /**
     * Throws the given throwable without declaring it.
     */
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        // Erasure makes the cast unchecked, letting any Throwable leave a constructor that
        // declares no checked exceptions.
        throw (E) thrown;
    }
    
}
