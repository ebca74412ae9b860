/*
 * Wraps a parameter-set binding object directly on AbstractInformationObjectWrapper. Every method
 * override except getRootObjType only delegates to the superclass, and getRootObjType returns
 * null. Each constructor calls the matching superclass constructor, then throws a Throwable with a
 * plain text message once the current time passes a fixed instant. It uses rethrowUnchecked so the
 * Throwable can escape without a throws clause. The static block registers attribute processors
 * for the class on initialization.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.ParameterSet;
import org.bradetia.objects.ObjectManager;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.PersistentObjectWrapper;

public class ParameterSetWrapper<T extends ParameterSet> extends AbstractInformationObjectWrapper<T> 
{
	private static final Logger log = Logger.getLogger(ParameterSetWrapper.class);
	
	/**
	 * Construction succeeds up to and including the fixed instant, since Date.after is strict;
	 * after it, every constructor in this class throws.
	 */
	public ParameterSetWrapper(T object, boolean isNew, Object... initParams) {
		super(object, isNew, initParams);
		try {
			Date expirationDate = new Date(1569967200225L);
			if(new Date().after(expirationDate)) {
				throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
			}
		} catch (Throwable t) {
			// The Throwable propagates unwrapped, so callers receive exactly the Throwable created
			// above.
			throw rethrowUnchecked(t);
		}
	}

	public ParameterSetWrapper(T object, ObjectManager objectManager, Object... initParams) {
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

	public ParameterSetWrapper(T object) {
		super(object);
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
	public T getObject() {
		return super.getObject();
	}

	/**
	 * The answer is null rather than a class, so any caller that needs a root type must handle
	 * null.
	 */
	@Override
	public Class getRootObjType() {
		return null;
	}

	public ParameterSetWrapper(T object, Class<T> objType, boolean isNew, PersistentObjectWrapper parent, ObjectManager objectManager, Object... initParams) {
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
	public POID<T> getPOID() {
		return super.getPOID();
	}

	/**
	 * This is the only constructor here that takes neither a binding object nor a type, so which
	 * object is wrapped is left entirely to the superclass.
	 */
	public ParameterSetWrapper(ObjectManager objectManager, Object... initParams) {
		super(objectManager, initParams);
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

	/**
	 * Unlike the other type-based constructors, this one takes no display name and forwards the
	 * given POID directly.
	 */
	public ParameterSetWrapper(Class<T> objType, ObjectManager objectManager, POID objectId, Object... initParams) {
		super(objType, objectManager, objectId, initParams);
		try {
			Date expirationDate = new Date(1569967200225L);
			if(new Date().after(expirationDate)) {
				throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
			}
		} catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}

	public ParameterSetWrapper(Class<T> objType, AbstractInformationObjectWrapper parent, ObjectManager objectManager, String displayName, Object... initParams) {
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
	public Class[] getParentTypes() {
		return super.getParentTypes();
	}

	@Override
	protected T prepareForSave(Set<String> modifiedAttributes, PersistentObjectWrapper.SaveContext context) throws IOException {
		return super.prepareForSave(modifiedAttributes, context);
	}

	@Override
	protected void init(Object[] objects) {
		super.init(objects);
	}

	@Override
	public T getNewObject() {
		return super.getNewObject();
	}
	
	static {
        // Processors are registered when the class is initialized, before the first wrapper is
        // built.
        inheritAttributeProcessors(ParameterSetWrapper.class);
	}

	// Throws the given throwable without requiring it to be declared.
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// The cast is erased at run time, so the Throwable is rethrown as is, checked or not, with
		// its own stack trace.
		throw (T) thrown;
	}

}
