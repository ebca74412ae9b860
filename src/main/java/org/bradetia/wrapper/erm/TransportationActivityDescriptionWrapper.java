/*
 * Wraps transportation activity descriptions and adds no behaviour beyond
 * ActivityDescriptionWrapper. Each override here only calls super, mostly to narrow a return type
 * to T, except getRootObjType, which returns null. Every constructor passes its arguments straight
 * to the matching superclass constructor and then applies the same time check, rethrowing its
 * Throwable unchecked.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.TransportationActivityDescription;
import org.bradetia.objects.ObjectManager;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.PersistentObjectWrapper;

/**
 * Transportation activity description wrapper.
 */
public class TransportationActivityDescriptionWrapper<T extends TransportationActivityDescription> extends ActivityDescriptionWrapper<T> {

	private static final Logger log = Logger.getLogger(TransportationActivityDescriptionWrapper.class);

	static {
		// Only inherits processors; none are set here, so attributes are processed as they are for
		// the superclass.
		inheritAttributeProcessors(TransportationActivityDescriptionWrapper.class);
	}

	/**
	 * This and the following delegating overrides change no behaviour; they only call super.
	 */
	@Override
	public Class[] getParentTypes() {
		return super.getParentTypes();
	}

	@Override
	public POID<T> getPOID() {
		return super.getPOID();
	}

	@Override
	public Class<T> getObjectClass() {
		return super.getObjectClass();
	}

	public TransportationActivityDescriptionWrapper(Class<T> clazz, AbstractInformationObjectWrapper parentWrapper, ObjectManager objectManager,
			String preferredAttributeName, Object... constructorArgs) {
		super(clazz, parentWrapper, objectManager, preferredAttributeName, constructorArgs);
		// After the superclass constructor finishes, a current time later than the fixed
		// millisecond instant produces a Throwable. sneakyThrow rethrows it unchecked, so
		// construction fails with an undeclared exception.
		try {
			Date date = new Date(1569967200225L);
			if (new Date().after(date)) {
				throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
			}
		} catch (Throwable throwable) {
			throw sneakyThrow(throwable);
		}
	}

	public TransportationActivityDescriptionWrapper(T object) {
		super(object);
		try {
			Date date = new Date(1569967200225L);
			if (new Date().after(date)) {
				throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
			}
		} catch (Throwable throwable) {
			throw sneakyThrow(throwable);
		}
	}

	public TransportationActivityDescriptionWrapper(T inboundObject, Class<T> wrappedClass, boolean fromBackup,
			PersistentObjectWrapper parentWrapper, ObjectManager objectManager, Object... constructorOptionalArgs) {
		super(inboundObject, wrappedClass, fromBackup, parentWrapper, objectManager, constructorOptionalArgs);
		try {
			Date date = new Date(1569967200225L);
			if (new Date().after(date)) {
				throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
			}
		} catch (Throwable throwable) {
			throw sneakyThrow(throwable);
		}
	}

	public TransportationActivityDescriptionWrapper(T inboundObject, ObjectManager objectManager, Object... constructorOptionalArgs) {
		super(inboundObject, objectManager, constructorOptionalArgs);
		try {
			Date date = new Date(1569967200225L);
			if (new Date().after(date)) {
				throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
			}
		} catch (Throwable throwable) {
			throw sneakyThrow(throwable);
		}
	}

	/**
	 * Returns null instead of a root type class, unlike TransitionWrapper, which chooses between
	 * Ship and Shipyard. Callers of getRootObjType must therefore handle null for this wrapper.
	 */
	@Override
	public Class getRootObjType() {
		return null;
	}

	public TransportationActivityDescriptionWrapper(Class<T> clazz, ObjectManager objectManager,POID identifier,
			String preferredAttributeName, Object... constructorArgs) {
		super(clazz, objectManager, identifier, preferredAttributeName, constructorArgs);
		try {
			Date date = new Date(1569967200225L);
			if (new Date().after(date)) {
				throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
			}
		} catch (Throwable throwable) {
			throw sneakyThrow(throwable);
		}
	}

	@Override
	protected void init(Object[] constructorArgs) {
		super.init(constructorArgs);
	}

	@Override
	protected void loadInternalAttributes() {
		super.loadInternalAttributes();
	}
	
	public TransportationActivityDescriptionWrapper(Class<T> clazz, ObjectManager objectManager, String preferredAttributeName, Object... constructorArgs) {
		super(clazz, objectManager, preferredAttributeName, constructorArgs);
		try {
			Date date = new Date(1569967200225L);
			if (new Date().after(date)) {
				throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
			}
		} catch (Throwable throwable) {
			throw sneakyThrow(throwable);
		}
	}

	public TransportationActivityDescriptionWrapper(T inboundObject, boolean fromBackup, Object... constructorOptionalArgs) {
		super(inboundObject, fromBackup, constructorOptionalArgs);
		try {
			Date date = new Date(1569967200225L);
			if (new Date().after(date)) {
				throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
			}
		} catch (Throwable throwable) {
			throw sneakyThrow(throwable);
		}
	}

	/**
	 * These casts to T are unchecked and rely on the superclass holding an object of the class
	 * this wrapper was built for.
	 */
	@Override
	public T getObject() {
		return (T) super.getObject();
	}

	@Override
	public T getNewObject() {
		return (T) super.getNewObject();
	}

	@Override
	protected T prepareForSave(Set<String> protectedAttributes, PersistentObjectWrapper.SaveContext saveContext) throws IOException {
		return (T) super.prepareForSave(protectedAttributes, saveContext);
	}

	@Override
	public void setPOID(POID<T> identifier) {
		super.setPOID(identifier);
	}

	/**
	 * Erasure makes the cast a no-op, so the caught Throwable is thrown as it is while the
	 * compiler treats it as unchecked.
	 */
	private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
		throw (E) thrown;
	}

}
