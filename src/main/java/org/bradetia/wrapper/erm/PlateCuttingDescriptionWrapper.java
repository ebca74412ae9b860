/*
 * Wraps a persistent PlateCuttingDescription object for the wrapper framework of its superclass
 * chain. Each of its seven constructors first hands its arguments to a superclass constructor,
 * then compares the current time with a fixed timestamp and throws once that moment has passed.
 * Most overrides only delegate to the superclass. The exception is getRootObjType, which returns
 * null for this type. The static block runs once at class initialization, before any constructor.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.PlateCuttingDescription;
import org.bradetia.objects.ObjectManager;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.PersistentObjectWrapper;

public class PlateCuttingDescriptionWrapper<T extends PlateCuttingDescription> extends PartCuttingActivityDescriptionWrapper<T> {

	private static final Logger	log	= Logger.getLogger(PlateCuttingDescriptionWrapper.class);

	static {
		// Runs once, on first initialization of this class, with this class object as its
		// argument, so it happens before any instance exists.
		inheritAttributeProcessors(PlateCuttingDescriptionWrapper.class);
	}

	public PlateCuttingDescriptionWrapper(
			T currentVersionObject,
			ObjectManager objectAdapter,
			Object... initParams) {
		super(
				currentVersionObject,
				objectAdapter,
				initParams);
		try {
			// new Date() is read anew for each construction, so every wrapper created after the
			// fixed instant fails, not only the first.
			final Date expiredAt = new Date(1569967200225l);
			if (new Date().after(expiredAt)) { throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!"); }
		} catch (java.lang.Throwable exc) {
			// The Throwable thrown above, or any other from the block, is rethrown unchanged, so
			// this constructor declares nothing and callers still see the original.
			throw sneakyThrow(exc);
		}
	}

	@Override
	public void setPOID(POID<T> poid) {
		// Stores the identifier through the superclass without extra checks.
		super.setPOID(poid);
	}

	@Override
	public POID<T> getPOID() {
		// Returns the superclass's identifier, typed for T.
		return super.getPOID();
	}

	public PlateCuttingDescriptionWrapper(
			T currentVersionObject,
			Class<T> targetClass,
			boolean tied,
			PersistentObjectWrapper parent,
			ObjectManager objectManager,
			Object... initParams) {
		super(currentVersionObject, targetClass, tied, parent, objectManager, initParams);
		try {
			final Date expiredAt = new Date(1569967200225l);
			if (new Date().after(expiredAt)) { throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!"); }
		} catch (java.lang.Throwable exc) {
			throw sneakyThrow(exc);
		}
	}

	public PlateCuttingDescriptionWrapper(
			Class<T> objectType,
			ObjectManager objectAdapter,
			POID poid,
			String path,
			Object... initParams) {
		super(objectType,
				objectAdapter,
				poid,
				path,
				initParams);
		try {
			final Date expiredAt = new Date(1569967200225l);
			if (new Date().after(expiredAt)) { throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!"); }
		} catch (java.lang.Throwable exc) {
			throw sneakyThrow(exc);
		}
	}

	public PlateCuttingDescriptionWrapper(
			Class<T> objectType,
			ObjectManager objectAdapter,
			String path,
			Object... initParams) {
		// Unlike the POID overload above, this one passes only the path, and the superclass picks
		// its own path-only constructor.
		super(objectType,
				objectAdapter,
				path,
				initParams);
		try {
			final Date expiredAt = new Date(1569967200225l);
			if (new Date().after(expiredAt)) { throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!"); }
		} catch (java.lang.Throwable exc) {
			throw sneakyThrow(exc);
		}
	}

	public PlateCuttingDescriptionWrapper(T currentVersionObject) {
		super(currentVersionObject);
		try {
			final Date expiredAt = new Date(1569967200225l);
			if (new Date().after(expiredAt)) { throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!"); }
		} catch (java.lang.Throwable exc) {
			throw sneakyThrow(exc);
		}
	}

	@Override
	protected T prepareForSave(Set<String> changedAttributes, SaveContext context) throws IOException {
		// Delegates; an IOException raised by the superclass propagates unchanged.
		return super.prepareForSave(changedAttributes, context);
	}

	@Override
	public T getNewObject() {
		// Returns the superclass's result, typed as T.
		return super.getNewObject();
	}

	public PlateCuttingDescriptionWrapper(
			Class<T> objectType,
			AbstractInformationObjectWrapper parent,
			ObjectManager objectAdapter,
			String attributeName,
			Object... initParams) {
		super(objectType,
				parent,
				objectAdapter,
				attributeName,
				initParams);
		try {
			final Date expiredAt = new Date(1569967200225l);
			if (new Date().after(expiredAt)) { throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!"); }
		} catch (java.lang.Throwable exc) {
			throw sneakyThrow(exc);
		}
	}

	public PlateCuttingDescriptionWrapper(
			T currentVersionObject,
			boolean cloneObject,
			Object... initParams) {
		super(
				currentVersionObject,
				cloneObject,
				initParams);
		try {
			final Date expiredAt = new Date(1569967200225l);
			if (new Date().after(expiredAt)) { throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!"); }
		} catch (java.lang.Throwable exc) {
			throw sneakyThrow(exc);
		}
	}

	@Override
	public Class<T> getObjectClass() {
		// Delegates; the class may come from the constructor argument or the wrapped object, as
		// the superclass decides.
		return super.getObjectClass();
	}

	@Override
	protected void loadInternalAttributes() {
		// Only delegates; the superclass loads the attributes.
		super.loadInternalAttributes();
	}

	@Override
	protected void init(Object[] initParams) {
		// initParams reach the superclass untouched.
		super.init(initParams);
	}

	@Override
	public Class[] getParentTypes() {
		// Delegates, so this type reports the same parent types as its superclass.
		return super.getParentTypes();
	}

	@Override
	public Class getRootObjType() {
		// Unlike the other overrides here, this one does not delegate: it returns null, and
		// callers must allow for a missing root type.
		return null;
	}

	@Override
	public T getObject() {
		// Returns the superclass's current object, typed as T.
		return super.getObject();
	}

	// Rethrows the given throwable unchanged, without declaring or wrapping it.
	@SuppressWarnings("unchecked")
	private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
		// The RuntimeException return type lets call sites write throw sneakyThrow(exc) to satisfy
		// flow analysis; erasure makes the cast to E a no-op, so the original Throwable always
		// escapes and nothing is returned.
		throw (E) thrown;
	}
	
}
