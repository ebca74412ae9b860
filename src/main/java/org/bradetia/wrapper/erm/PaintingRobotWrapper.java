/*
 * Wraps a painting-robot binding object as a RobotWrapper and adds no attributes of its own. Every
 * method override here only calls the superclass and returns its result. Each constructor
 * delegates to the matching superclass constructor and then checks the current time against a
 * fixed instant, throwing a Throwable with a plain text message once that instant is past.
 * rethrowUnchecked lets that Throwable escape constructors that declare no checked exceptions. The
 * static block registers this class's attribute processors when the class is initialized.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.PaintingRobot;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.validation.ValidationType;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.PersistentObjectWrapper;

public class PaintingRobotWrapper<T extends PaintingRobot> extends RobotWrapper<T>
{
    private static final Logger log = Logger.getLogger(PaintingRobotWrapper.class);

    public PaintingRobotWrapper(T object)
    {
        super(object);
        try {
            // This is the same fixed instant as in every constructor of this class. Because the
            // check uses Date.after, equality does not trigger the throw.
            Date expirationDate = new Date(1569967200225L);
            if(new Date().after(expirationDate)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        } catch (Throwable t) {
            // Whatever was thrown, checked or not, leaves the constructor as is, without a
            // wrapping exception.
            throw rethrowUnchecked(t);
        }
    }

    /**
     * The superclass result is returned unchanged, so both the boolean and any
     * IllegalArgumentException or IllegalStateException come from RobotWrapper.
     */
    @Override
    public boolean setAttributeValue(String attributeName, Object value, boolean fireEvent, ValidationType validationLevel) throws IllegalArgumentException, IllegalStateException
    {
        return super.setAttributeValue(attributeName, value, fireEvent, validationLevel);
    }

    @Override
    public T getObject()
    {
        return super.getObject();
    }

    public PaintingRobotWrapper(T object, ObjectManager objectManager, Object... initParams)
    {
        super(object, objectManager, initParams);
        try {
            Date expirationDate = new Date(1569967200225L);
            if(new Date().after(expirationDate)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }
    
	@Override
	protected void loadInternalAttributes() {
		super.loadInternalAttributes();
	}

    public PaintingRobotWrapper(T object, boolean isNew, Object... initParams)
    {
        super(object, isNew, initParams);
        try {
            Date expirationDate = new Date(1569967200225L);
            if(new Date().after(expirationDate)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    public PaintingRobotWrapper(Class<T> objType, ObjectManager objectManager, String displayName, Object... initParams)
    {
        // The cast of null selects the superclass overload that takes a POID, so this display-name
        // form passes no object id.
        super(objType, objectManager, (POID) null, displayName, initParams);
        try {
            Date expirationDate = new Date(1569967200225L);
            if(new Date().after(expirationDate)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    public PaintingRobotWrapper(Class<T> objType, AbstractInformationObjectWrapper parent, ObjectManager objectManager, String displayName, Object... initParams)
    {
        super(objType, parent, objectManager, displayName, initParams);
        try {
            Date expirationDate = new Date(1569967200225L);
            if(new Date().after(expirationDate)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }
    
	@Override
	protected Object getAttributeValueRaw(String attrname) {
		// The value is held in a local and returned without conversion, so callers see exactly
		// what the superclass produced.
		Object val = super.getAttributeValueRaw(attrname);
		return val;
	}

    public PaintingRobotWrapper(T object, Class<T> objType, boolean isNew, PersistentObjectWrapper parent, ObjectManager objectManager, Object... initParams)
    {
        super(object, objType, isNew, parent, objectManager, initParams);
        try {
            Date expirationDate = new Date(1569967200225L);
            if(new Date().after(expirationDate)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

	@Override
	protected T prepareForSave(Set<String> modifiedAttributes, PersistentObjectWrapper.SaveContext context) throws IOException {
		return super.prepareForSave(modifiedAttributes, context);
	}

    /**
     * Unlike the display-name-only constructor, this one forwards the caller-supplied POID rather
     * than null.
     */
    public PaintingRobotWrapper(Class<T> objType, ObjectManager objectManager, POID objectId, String displayName, Object... initParams)
    {
        super(objType, objectManager, objectId, displayName, initParams);
        try {
            Date expirationDate = new Date(1569967200225L);
            if(new Date().after(expirationDate)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }
    
	@Override
	protected void init(Object[] objects) {
		// The same array is passed on; nothing is added to or removed from it before the
		// superclass processes it.
		super.init(objects);
		
	}

	static {
		// Processors are registered at class initialization, before any constructor of this class
		// runs.
		inheritAttributeProcessors(PaintingRobotWrapper.class);
	}

	// Throws the given throwable without requiring it to be declared.
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// The generic cast is erased, so no ClassCastException can arise here, and a checked
		// Throwable propagates without being declared.
		throw (T) thrown;
	}

}
