/*
 * Wraps a ProductionLocation, and its init, prepareForSave and getObject overrides only delegate
 * to LocationWrapper. Its own behaviour is the expiry check that each of its six constructors runs
 * after the superclass constructor. When the current time is past the fixed instant, a Throwable
 * with a fixed message is thrown and passed out through sneakyThrow, so no constructor needs a
 * throws clause. The static block passes the class to inheritAttributeProcessors when the class is
 * initialised.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.ProductionLocation;
import org.bradetia.objects.ObjectManager;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.PersistentObjectWrapper;

public class ProductionLocationWrapper<T extends ProductionLocation> extends LocationWrapper<T>
{
    public ProductionLocationWrapper(T object)
    {
        super(object);
        try
        {
            // The instant is compared with the JVM clock at each construction, so whether
            // construction succeeds depends on the host's current time.
            Date expiryDate = new Date(1569967200225L);
            if (new Date().after(expiryDate))
            {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        }
        catch (Throwable t)
        {
            // The caught Throwable is rethrown as the same instance, without being wrapped.
            throw sneakyThrow(t);
        }
    }

    public ProductionLocationWrapper(T object, Class<T> aClass, boolean compactLoad,
        PersistentObjectWrapper parentWrapper, ObjectManager oMan, Object... objs)
    {
        super(object, aClass, compactLoad, parentWrapper, oMan, objs);
        try
        {
            Date expiryDate = new Date(1569967200225L);
            if (new Date().after(expiryDate))
            {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    public ProductionLocationWrapper(T qualified, ObjectManager oMan, Object... objs)
    {
        super(qualified, oMan, objs);
        try
        {
            Date expiryDate = new Date(1569967200225L);
            if (new Date().after(expiryDate))
            {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    @Override
    protected void init(final Object[] ctorObjs)
    {
        super.init(ctorObjs);
    }

    @Override
    protected T prepareForSave(Set<String> names, SaveContext ctx)
        throws IOException
    {
        return super.prepareForSave(names, ctx);
    }

    private static final Logger log = Logger.getLogger(ProductionLocationWrapper.class);
    static
    {
        inheritAttributeProcessors(ProductionLocationWrapper.class);
    }

    public ProductionLocationWrapper(Class<T> qualifiedClass, ObjectManager oMan, POID fromParent, String name,
        Object... objs)
    {
        super(qualifiedClass, oMan, fromParent, name, objs);
        try
        {
            Date expiryDate = new Date(1569967200225L);
            if (new Date().after(expiryDate))
            {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    public ProductionLocationWrapper(Class<T> qualifiedClass, ObjectManager oMan, String name, Object... objs)
    {
        // Passes only the name, with no parent, to the matching LocationWrapper constructor.
        super(qualifiedClass, oMan, name, objs);
        try
        {
            Date expiryDate = new Date(1569967200225L);
            if (new Date().after(expiryDate))
            {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    @Override
    public T getObject()
    {
        return super.getObject();
    }

    public ProductionLocationWrapper(Class<T> qualifiedClass, AbstractInformationObjectWrapper fromParent,
        ObjectManager oMan, String name, Object... objs)
    {
        // Here the parent is a wrapper rather than a POID, which selects the LocationWrapper
        // constructor that takes an AbstractInformationObjectWrapper.
        super(qualifiedClass, fromParent, oMan, name, objs);
        try
        {
            Date expiryDate = new Date(1569967200225L);
            if (new Date().after(expiryDate))
            {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    /**
     * Rethrows the given throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E
    {
        // The cast to E is erased, so the checked Throwable escapes undeclared. The
        // RuntimeException return type exists only for the throw sneakyThrow(t) form used by
        // callers.
        throw (E) thrown;
    }
}
