/*
 * Wraps a Conveyor binding object as transportation equipment, and all attribute handling comes
 * from TransportationEquipmentWrapper. Each of the seven constructors first forwards its arguments
 * to the matching superclass constructor. It then compares the current clock time with a fixed
 * expiry instant and throws once that instant has passed. The init, getObject and prepareForSave
 * overrides add no behaviour and only delegate to the superclass. The static initializer runs
 * once, when the class is loaded, before any instance is built.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Conveyor;
import org.bradetia.objects.ObjectManager;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.PersistentObjectWrapper;

public class ConveyorWrapper<T extends Conveyor> extends TransportationEquipmentWrapper<T> {

	private static final Logger log = Logger.getLogger(ConveyorWrapper.class);


	static {
		// Runs once per class load with this exact class, so it happens before any constructor
		// below can execute.
		inheritAttributeProcessors(ConveyorWrapper.class);
	}


	/**
	 * Used to retrieve an object reference from the data store with the specified ID.
	 *
	 * @param id The ID of the object to retrieve.
	 */
	public ConveyorWrapper(Class<T> wrapperClass, ObjectManager objMan, POID id, String wrapperFileName, Object... parameters) {
		super(wrapperClass, objMan, id, wrapperFileName, parameters);
		
		
		//LICENSE CHECK --------------------------
        try {
			// The long is milliseconds since the epoch, as taken by the Date(long) constructor.
			// The check sits after super(...) returns, so on expiry the superclass has already set
			// up this instance, and the throw then aborts construction before the caller ever
			// receives the object.
			Date expDate = new Date(1569967200225L);
			if(new Date().after(expDate)) {
				throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
			}
		} catch (Throwable e) {
			// rethrow never returns normally; writing throw in front of the call only lets the
			// compiler see that the constructor cannot complete along this path.
			throw rethrow(e);
		}
	}

	@Override
	protected void init(Object[] parameters) {
		super.init(parameters);
	}

	
	public ConveyorWrapper(Class<T> wrapperClass, AbstractInformationObjectWrapper parent, ObjectManager objMan, String childClassName, Object... parameters) {
		super(wrapperClass, parent, objMan, childClassName, parameters);
		
		//LICENSE CHECK --------------------------
        try {
			Date expDate = new Date(1569967200225L);
			if(new Date().after(expDate)) {
				throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}
	
	public ConveyorWrapper(T obj) {
		super(obj);
		
		//LICENSE CHECK --------------------------
        try {
			Date expDate = new Date(1569967200225L);
			if(new Date().after(expDate)) {
				throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}
	
	@Override
	public T getObject() {
		return super.getObject();
	}
	
	public ConveyorWrapper(T object, Class<T> binding, boolean load, PersistentObjectWrapper parent, ObjectManager objMan, Object... parameters) {
		super(object, binding, load, parent, objMan, parameters);
		
		//LICENSE CHECK --------------------------
        try {
			Date expDate = new Date(1569967200225L);
			if(new Date().after(expDate)) {
				throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	public ConveyorWrapper(T object, boolean fileLoaded, Object... parameters) {
		super(object, fileLoaded, parameters);
		
		//LICENSE CHECK --------------------------
        try {
			Date expDate = new Date(1569967200225L);
			if(new Date().after(expDate)) {
				throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	public ConveyorWrapper(T object, ObjectManager objMan, Object... parameters) {
		super(object, objMan, parameters);
		
		//LICENSE CHECK --------------------------
        try {
			Date expDate = new Date(1569967200225L);
			if(new Date().after(expDate)) {
				throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}
	
	public ConveyorWrapper(Class<T> wrapperClass, ObjectManager objMan, String wrapperFileName, Object... parameters) {
		// Delegates to the ID-taking superclass constructor with an explicitly cast null POID, so
		// no stored object ID is supplied.
		super(wrapperClass, objMan, (POID)null, wrapperFileName, parameters);
		
		//LICENSE CHECK --------------------------
        try {
			Date expDate = new Date(1569967200225L);
			if(new Date().after(expDate)) {
				throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}	
	
	@Override
	protected T prepareForSave(Set<String> attributeList, SaveContext ctx) throws IOException {
		return super.prepareForSave(attributeList, ctx);
	}

	// Rethrows the given throwable unchanged without having to declare it.
	private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
		// Type erasure turns the cast to E into a no-op at run time, and E is inferred as an
		// unchecked type at each call site, so a checked Throwable escapes without a throws clause
		// and is rethrown as the same object.
		throw (E) thrown;
	}
	
}
