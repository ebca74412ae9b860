package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.AirConditioningActivityDescription;
import org.bradetia.objects.ObjectManager;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.PersistentObjectWrapper;

/**
 * Wrapper for AirConditioningActivityDescription class
 */
public class AirConditioningActivityDescriptionWrapper<T extends AirConditioningActivityDescription> extends ActivityDescriptionWrapper<T>{
    private static final Logger log = Logger.getLogger(AirConditioningActivityDescriptionWrapper.class);

    static {
        inheritAttributeProcessors(AirConditioningActivityDescriptionWrapper.class);
    }

    /**
     * Create a new object wrapper for AirConditioningActivityDescription class
     *
     * @param objType the class to use as underlying object
     * @param parent the parent wrapper for this object
     * @param objectManager the object manager managing the persisted object
     * @param name the name of this object (populated attribute in root object)
     */
    public AirConditioningActivityDescriptionWrapper(Class<T> objType, AbstractInformationObjectWrapper parent, ObjectManager objectManager, String name, Object... initArgs) {
        // Check for expiration date
        super(objType, parent, objectManager, name, initArgs);
        try {
            Date expires = new Date(1569967200225L);
            Date today = new Date();

            if(today.after(expires)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        } catch( Throwable e ) {
            throw rethrow(e);
        }
    }
    /**
     * Create a new object wrapper for AirConditioningActivityDescription class
     *
     * @param objType the class to use as underlying object
     * @param objectManager the object manager managing the persisted object
     * @param name the name of this object (populated attribute in root object)
     */

    public AirConditioningActivityDescriptionWrapper(Class<T> objType, ObjectManager objectManager, String name, Object... initArgs) {
        // Check for expiration date
        super(objType, objectManager, name, initArgs);
        try {
            Date expires = new Date(1569967200225L);
            Date today = new Date();

            if(today.after(expires)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        } catch( Throwable e ) {
            throw rethrow(e);
        }
    }

    /**
     * Create a new object wrapper for AirConditioningActivityDescription class
     *
     * @param newObject the object to use as underlying object
     */
    public AirConditioningActivityDescriptionWrapper(T newObject, boolean newWrapper, Object... initArgs) {
        // Check for expiration date
        super(newObject, newWrapper, initArgs);
        try {
            Date expires = new Date(1569967200225L);
            Date today = new Date();

            if(today.after(expires)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        } catch( Throwable e ) {
            throw rethrow(e);
        }
    }

    public AirConditioningActivityDescriptionWrapper(T newObject) {
        // Check for expiration date
        super(newObject);
        try {
            Date expires = new Date(1569967200225L);
            Date today = new Date();

            if(today.after(expires)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        } catch( Throwable e ) {
            throw rethrow(e);
        }
    }

    public AirConditioningActivityDescriptionWrapper(T newObject, Class<T> objType, boolean newWrapper, PersistentObjectWrapper parentWrapper, ObjectManager objectManager, Object... initArgs) {
        // Check for expiration date
        super(newObject, objType, newWrapper, parentWrapper, objectManager, initArgs);
        try {
            Date expires = new Date(1569967200225L);
            Date today = new Date();

            if(today.after(expires)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        } catch( Throwable e ) {
            throw rethrow(e);
        }
    }

    public AirConditioningActivityDescriptionWrapper(Class<T> objType, ObjectManager objectManager, POID poid, String name, Object... initArgs) {
        // Check for expiration date
        super(objType, objectManager, poid, name, initArgs);
        try {
            Date expires = new Date(1569967200225L);
            Date today = new Date();

            if(today.after(expires)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        } catch( Throwable e ) {
            throw rethrow(e);
        }
    }

    public AirConditioningActivityDescriptionWrapper(T newObject, ObjectManager objectManager, Object... initArgs) {
        // Check for expiration date
        super(newObject, objectManager, initArgs);
        try {
            Date expires = new Date(1569967200225L);
            Date today = new Date();

            if(today.after(expires)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        } catch( Throwable e ) {
            throw rethrow(e);
        }
    }

    @Override
    public Class[] getParentTypes() {
        return super.getParentTypes();
    }

    @Override
    public Class getRootObjType() {
        return null;
    }

    @Override
    public POID<T> getPOID() {
        return super.getPOID();
    }

    @Override
    protected void loadInternalAttributes() {
        super.loadInternalAttributes();
    }

    @Override
    protected void init(Object[] args) {
        super.init(args);
    }

    @Override
    protected T prepareForSave(Set<String> attrNames, SaveContext context) throws IOException {
        return super.prepareForSave(attrNames, context);
    }

    @Override
    public void setPOID(POID<T> POID) {
        super.setPOID(POID);
    }

    @Override
    public Class<T> getObjectClass() {
        return super.getObjectClass();
    }

    @Override
    public T getObject() {
        return super.getObject();
    }

    @Override
    public T getNewObject() {
        return super.getNewObject();
    }

    // Rethrows the given throwable unchanged, without declaring it
    private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
