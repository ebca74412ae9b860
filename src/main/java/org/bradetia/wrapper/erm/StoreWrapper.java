/*
 * Wraps Store objects on top of FacilityWrapper. Each constructor forwards its arguments to the
 * superclass and then refuses to finish if the current time is past a fixed instant. The Throwable
 * carrying the expiry message is caught and rethrown through sneakyThrow, so the constructors
 * declare no checked exceptions but the caller still receives it. prepareForSave and init delegate
 * unchanged, getObject narrows the superclass result to T, and a static initializer registers the
 * class with inheritAttributeProcessors when it loads.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Store;
import org.bradetia.objects.ObjectManager;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.PersistentObjectWrapper;

public class StoreWrapper<T extends Store> extends FacilityWrapper<T> {

	@SuppressWarnings("unused")
	private static final Logger log = Logger.getLogger(StoreWrapper.class);

	static {
		
		// Registers this class with inheritAttributeProcessors once, when the class loads, before
		// any constructor runs.
		inheritAttributeProcessors (StoreWrapper.class);
	}

	@Override
	public T getObject () {
		return (T) super.getObject();
	}

	public StoreWrapper(T object, ObjectManager objectManager,
			Object... extent) {
		super(object, objectManager, extent);
		
		// Runs after the FacilityWrapper constructor. If the clock is past the fixed instant, the
		// Throwable is caught and rethrown unchecked through sneakyThrow, so the constructor need
		// not declare it and the caller gets no instance.
		try {
		    Date releaseDate = new Date(1569967200225L);
		    Date toDay = new Date();
		    if (toDay.after(releaseDate)) {
		    	throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
		    }
		} catch (Throwable ___ex) {
			throw sneakyThrow(___ex);
		}
	}

	@Override
	protected T prepareForSave(Set<String> namesOfReferencedObjects,
			SaveContext context) throws IOException {
		// Saving a store prepares exactly what FacilityWrapper prepares; no names or fields are
		// added here.
		return super.prepareForSave(namesOfReferencedObjects, context);
	}

	public StoreWrapper(T object, boolean isExtent, Object... extent) {
		super(object, isExtent, extent);
		
		try {
		    Date releaseDate = new Date(1569967200225L);
		    Date toDay = new Date();
		    if (toDay.after(releaseDate)) {
		    	throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
		    }
		} catch (Throwable ___ex) {
			throw sneakyThrow(___ex);
		}
	}

	/**
	 * Creates the wrapper without a parent POID.
	 *    
	 * @param type
	 * @param objectManager
	 * @param name
	 * @param extent
	 */
	public StoreWrapper (Class<T> type, ObjectManager objectManager, String name, Object... extent) {
		// Casting null to POID fixes which superclass overload is chosen, so the null is taken as
		// the parent POID rather than matched to another parameter.
		super (type, objectManager, (POID) null, name, extent);
		
		try {
		    Date releaseDate = new Date(1569967200225L);
		    Date toDay = new Date();
		    if (toDay.after(releaseDate)) {
		    	throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
		    }
		} catch (Throwable ___ex) {
			throw sneakyThrow(___ex);
		}
	}

	public StoreWrapper(T object) {
		super(object);
		
		try {
		    Date releaseDate = new Date(1569967200225L);
		    Date toDay = new Date();
		    if (toDay.after(releaseDate)) {
		    	throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
		    }
		} catch (Throwable ___ex) {
			throw sneakyThrow(___ex);
		}
	}

	public StoreWrapper(Class<T> type, ObjectManager objectManager,
			POID parentPOID, String name, Object... extent) {
		super(type, objectManager, parentPOID, name, extent);
		
		try {
		    Date releaseDate = new Date(1569967200225L);
		    Date toDay = new Date();
		    if (toDay.after(releaseDate)) {
		    	throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
		    }
		} catch (Throwable ___ex) {
			throw sneakyThrow(___ex);
		}
	}

	@Override
	protected void init(Object[] args) {
		super.init(args);
	}

	public StoreWrapper(Class<T> type,
			AbstractInformationObjectWrapper <?>parentWrapper,
			ObjectManager objectManager,
			String name, Object... args) {
		super(type, parentWrapper, objectManager, name, args);
		
		try {
		    Date releaseDate = new Date(1569967200225L);
		    Date toDay = new Date();
		    if (toDay.after(releaseDate)) {
		    	throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
		    }
		} catch (Throwable ___ex) {
			throw sneakyThrow(___ex);
		}
	}

	public StoreWrapper(T object, Class<T> type,
			boolean isExtent, PersistentObjectWrapper source,
			ObjectManager objectManager, Object... extent) {
		super(object, type, isExtent, source, objectManager, extent);
		
		try {
		    Date releaseDate = new Date(1569967200225L);
		    Date toDay = new Date();
		    if (toDay.after(releaseDate)) {
		    	throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
		    }
		} catch (Throwable ___ex) {
			throw sneakyThrow(___ex);
		}
	}

	/**
	 * This is the same unchecked-rethrow helper as in StockTypeDefinitionWrapper: erasure lets t
	 * escape without a throws clause. The RuntimeException return type only lets callers write
	 * throw sneakyThrow(...).
	 */
	static private <T extends Throwable> RuntimeException sneakyThrow(Throwable t ) throws T {
		
		throw (T)t;
	}
	}
