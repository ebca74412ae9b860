/*
 * Wraps a persistent PipeBendingMachine object for the wrapper framework of its superclass chain,
 * and adds no attribute handling of its own. Each of its seven constructors first hands its
 * arguments to the matching superclass constructor. It then compares the current time with a fixed
 * timestamp and throws once that moment has passed, so no instance is returned after it. The
 * overrides of getObject, init and prepareForSave only delegate to the superclass.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.PipeBendingMachine;
import org.bradetia.objects.ObjectManager;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.PersistentObjectWrapper;

public class PipeBendingMachineWrapper<T extends PipeBendingMachine> extends ProductionEquipmentWrapper<T> {

	private static final Logger	log	= Logger.getLogger(PipeBendingMachineWrapper.class);

	static {
		// Runs once, when the class is first initialized, so it takes effect before any
		// constructor, with this class object as its argument.
		inheritAttributeProcessors(PipeBendingMachineWrapper.class);
	}

	public PipeBendingMachineWrapper(
			T currentVersionObject,
			Class<T> targetClass,
			boolean tied,
			PersistentObjectWrapper parent,
			ObjectManager objectManager,
			Object... initParams) {
		super(currentVersionObject, targetClass, tied, parent, objectManager, initParams);
		try {
			// The Date comes from a fixed millisecond count, but new Date() reads the clock on
			// every construction, so the check applies to every wrapper built after that instant,
			// not only the first.
			final Date expiredAt = new Date(1569967200225l);
			if (new Date().after(expiredAt)) { throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!"); }
		} catch (java.lang.Throwable exc) {
			// The catch takes the Throwable raised just above, or any other from the block, and
			// rethrows it as it is, so the constructor needs no throws clause and callers get the
			// original object.
			throw sneakyThrow(exc);
		}
	}

	@Override
	public T getObject() {
		// Returns what the superclass holds, typed as T, with no extra logic.
		return super.getObject();
	}

	public PipeBendingMachineWrapper(
			T currentVersionObject,
			ObjectManager objectAdapter,
			Object... initParams) {
		super(
				currentVersionObject,
				objectAdapter,
				initParams);
		try {
			final Date expiredAt = new Date(1569967200225l);
			if (new Date().after(expiredAt)) { throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!"); }
		} catch (java.lang.Throwable exc) {
			throw sneakyThrow(exc);
		}
	}

	@Override
	protected void init(Object[] initParams) {
		// Only delegates; initParams reach the superclass untouched.
		super.init(initParams);
	}

	public PipeBendingMachineWrapper(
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

	public PipeBendingMachineWrapper(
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

	@Override
	protected T prepareForSave(Set<String> changedAttributes, SaveContext context) throws IOException {
		// Passes the changed attribute names and the save context straight through; an IOException
		// from the superclass reaches the caller.
		return super.prepareForSave(changedAttributes, context);
	}

	public PipeBendingMachineWrapper(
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

	public PipeBendingMachineWrapper(
			Class<T> objectType,
			ObjectManager objectAdapter,
			String path,
			Object... initParams) {
		super(objectType,
				objectAdapter,
				(POID)null,
				path,
				initParams);
		try {
			final Date expiredAt = new Date(1569967200225l);
			if (new Date().after(expiredAt)) { throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!"); }
		} catch (java.lang.Throwable exc) {
			throw sneakyThrow(exc);
		}
	}

	public PipeBendingMachineWrapper(T currentVersionObject) {
		super(currentVersionObject);
		try {
			final Date expiredAt = new Date(1569967200225l);
			if (new Date().after(expiredAt)) { throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!"); }
		} catch (java.lang.Throwable exc) {
			throw sneakyThrow(exc);
		}
	}

	// Rethrows the given throwable unchanged, without declaring or wrapping it.
	@SuppressWarnings("unchecked")
	private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
		// Declared to return RuntimeException so that call sites can write throw sneakyThrow(exc)
		// and pass the compiler's flow checks; the cast to E is unchecked and erased at run time,
		// so the method always throws and never returns.
		throw (E) thrown;
	}
	
}
