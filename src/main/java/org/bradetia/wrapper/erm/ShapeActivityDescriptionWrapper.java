/*
 * Wraps a ShapeActivityDescription and adds almost nothing to ActivityDescriptionWrapper. Its
 * static block takes over inherited attribute processors, and each constructor delegates to the
 * parent and then throws once the clock passes a fixed instant. The overrides mostly delegate and
 * narrow return types to T; getRootObjType is the exception and returns null.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.ShapeActivityDescription;
import org.bradetia.objects.ObjectManager;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.PersistentObjectWrapper;

/**
 * Wrapper class for POM class "ShapeActivityDescription".
 */
public class ShapeActivityDescriptionWrapper<T extends ShapeActivityDescription> extends ActivityDescriptionWrapper<T>
{
    private static final Logger log = Logger.getLogger(ShapeActivityDescriptionWrapper.class);

    static
    {
        // This class sets no attribute processors of its own; it has only those that
        // inheritAttributeProcessors provides for it when the class loads.
        inheritAttributeProcessors(ShapeActivityDescriptionWrapper.class);
    }

    /**
     * As in every constructor here, the superclass constructor finishes its work first, and only
     * then can the time check throw its Throwable through rethrow.
     */
    public ShapeActivityDescriptionWrapper(Class<T> objectClass, ObjectManager objectManager,
                                           POID objectId, String flatAttrName, Object... init)
    {
        super(objectClass, objectManager, objectId, flatAttrName, init);
        try
        {
            Date date = new Date(1569967200225L);
            if (new Date().after(date))
            {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        }
        catch (Throwable throwable)
        {
            throw rethrow(throwable);
        }
    }

    public ShapeActivityDescriptionWrapper(Class<T> objectClass, AbstractInformationObjectWrapper parentWrapper,
                                           ObjectManager objectManager, String flatAttrName, Object... init)
    {
        super(objectClass, parentWrapper, objectManager, flatAttrName, init);
        try
        {
            Date date = new Date(1569967200225L);
            if (new Date().after(date))
            {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        }
        catch (Throwable throwable)
        {
            throw rethrow(throwable);
        }
    }

    public ShapeActivityDescriptionWrapper(Class<T> objectClass, ObjectManager objectManager,
                                           String processName, Object... init)
    {
        super(objectClass, objectManager, processName, init);
        try
        {
            Date date = new Date(1569967200225L);
            if (new Date().after(date))
            {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        }
        catch (Throwable throwable)
        {
            throw rethrow(throwable);
        }
    }

    public ShapeActivityDescriptionWrapper(T objectSharedEditable, ObjectManager objectManager, Object... init)
    {
        super(objectSharedEditable, objectManager, init);
        try
        {
            Date date = new Date(1569967200225L);
            if (new Date().after(date))
            {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        }
        catch (Throwable throwable)
        {
            throw rethrow(throwable);
        }
    }

    public ShapeActivityDescriptionWrapper(T newObject, boolean setUuid, Object... init)
    {
        super(newObject, setUuid, init);
        try
        {
            Date date = new Date(1569967200225L);
            if (new Date().after(date))
            {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        }
        catch (Throwable throwable)
        {
            throw rethrow(throwable);
        }
    }

    public ShapeActivityDescriptionWrapper(T newObject)
    {
        super(newObject);
        try
        {
            Date date = new Date(1569967200225L);
            if (new Date().after(date))
            {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        }
        catch (Throwable throwable)
        {
            throw rethrow(throwable);
        }
    }

    public ShapeActivityDescriptionWrapper(T newObject, Class<T> objectClass, boolean editable,
                                           PersistentObjectWrapper parentWrapper, ObjectManager objectManager,
                                           Object... init)
    {
        super(newObject, objectClass, editable, parentWrapper, objectManager, init);
        try
        {
            Date date = new Date(1569967200225L);
            if (new Date().after(date))
            {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        }
        catch (Throwable throwable)
        {
            throw rethrow(throwable);
        }
    }

    @Override
    public POID<T> getPOID()
    {
        return super.getPOID();
    }

    @Override
    public Class[] getParentTypes()
    {
        return super.getParentTypes();
    }

    @Override
    public T getNewObject()
    {
        // An unchecked cast to T; a value of another type fails only where the caller uses it.
        return (T) super.getNewObject();
    }

    @Override
    public T getObject()
    {
        // An unchecked cast to T, as in getNewObject.
        return (T) super.getObject();
    }

    @Override
    protected T prepareForSave(Set<String> attribsToSave, PersistentObjectWrapper.SaveContext saveContext)
                    throws IOException
    {
        // Same delegation as the parent, with the result cast to T unchecked.
        return (T) super.prepareForSave(attribsToSave, saveContext);
    }

    @Override
    protected void init(Object[] init)
    {
        super.init(init);
    }

    @Override
    public Class getRootObjType()
    {
        // Gives callers null instead of a class, so code that reads the root object type must
        // handle its absence for this wrapper.
        return null;
    }

    @Override
    public void setPOID(POID<T> poid)
    {
        super.setPOID(poid);
    }

    @Override
    protected void loadInternalAttributes()
    {
        super.loadInternalAttributes();
    }

    @Override
    public Class<T> getObjectClass()
    {
        return super.getObjectClass();
    }

    // throws the given throwable without having to declare it
    private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E
    {
        // Throws the argument as is without a declared checked exception; the RuntimeException
        // return type only lets callers write throw rethrow(t).
        throw (E) thrown;
    }
}
