/*
 * Wraps a StockOrRawMaterial binding object in the persistent-object wrapper hierarchy. Each
 * constructor passes its arguments straight to PersistentObjectWrapper and then compares the
 * current clock time with a fixed instant. If the clock is later, the constructor throws a
 * Throwable after the superclass has finished, so the caller never receives the wrapper. getObject
 * and getPOID only narrow the superclass results to the type parameter T, and a static initializer
 * registers the class with inheritAttributeProcessors when it loads.
 */
package org.bradetia.wrapper.erm;

import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.StockOrRawMaterial;
import org.bradetia.objects.ObjectManager;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.PersistentObjectWrapper;

public class StockOrRawMaterialWrapper<T extends StockOrRawMaterial> extends PersistentObjectWrapper<T> {

	@SuppressWarnings("unused")
	private static final Logger log = Logger.getLogger(StockOrRawMaterialWrapper.class);

	static {
		
		// Runs once, at class load and before the first instance is built, passing this class to
		// the superclass helper inheritAttributeProcessors.
		inheritAttributeProcessors (StockOrRawMaterialWrapper.class);
	}

	public StockOrRawMaterialWrapper(Class<T> type,
			ObjectManager objectManager, POID parentPOID, Object... args) throws Throwable {
		super(type, objectManager, parentPOID, args);
		
	    // The superclass constructor has already run here, so this check can only reject an
	    // already-initialized wrapper. The same block repeats in every constructor, so changing
	    // the instant means changing all of them.
	    Date releaseDate = new Date(1569967200225L);
	    Date toDay = new Date();
	    if (toDay.after(releaseDate)) {
	    	// Throwable is a checked type, which is why every constructor here declares throws
	    	// Throwable; callers must catch Throwable or declare it themselves.
	    	throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
	    }

	}

	public StockOrRawMaterialWrapper(ObjectManager objectManager, Object... args) throws Throwable {
		super(objectManager, args);
		
	    Date releaseDate = new Date(1569967200225L);
	    Date toDay = new Date();
	    if (toDay.after(releaseDate)) {
	    	throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
	    }

	}

	public StockOrRawMaterialWrapper(T object, ObjectManager objectManager,
			Object... args) throws Throwable {
		super(object, objectManager, args);
		
	    Date releaseDate = new Date(1569967200225L);
	    Date toDay = new Date();
	    if (toDay.after(releaseDate)) {
	    	throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
	    }

	}

	public StockOrRawMaterialWrapper(T object) throws Throwable {
		super(object);
		
	    Date releaseDate = new Date(1569967200225L);
	    Date toDay = new Date();
	    if (toDay.after(releaseDate)) {
	    	throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
	    }

	}

	public StockOrRawMaterialWrapper(T object, Class<T> type,
			boolean isExtent, PersistentObjectWrapper source,
			ObjectManager objectManager, Object... extent) throws Throwable {
		super(object, type, isExtent, source, objectManager, extent);
		
	    Date releaseDate = new Date(1569967200225L);
	    Date toDay = new Date();
	    if (toDay.after(releaseDate)) {
	    	throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
	    }

	}

	public StockOrRawMaterialWrapper(T object, boolean isExtent,
			Object... extent) throws Throwable {
		super(object, isExtent, extent);
		
	    Date releaseDate = new Date(1569967200225L);
	    Date toDay = new Date();
	    if (toDay.after(releaseDate)) {
	    	throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
	    }

	}

	@SuppressWarnings("unchecked")
	@Override
	public T getObject () {
		// The unchecked cast only narrows the result to T for callers; erasure means it is not
		// verified here, so a mismatched object fails later, where T is used.
		return (T) super.getObject();
	}

	@SuppressWarnings("unchecked")
	@Override
	public POID<T> getPOID () {
		return (POID<T>) super.getPOID();
	}

	public StockOrRawMaterialWrapper(Class<T> type,
			AbstractInformationObjectWrapper <?>parentWrapper,
			ObjectManager objectManager,
			String association, Object... args) throws Throwable {
		super(type, parentWrapper, objectManager, association, args);
		
	    Date releaseDate = new Date(1569967200225L);
	    Date toDay = new Date();
	    if (toDay.after(releaseDate)) {
	    	throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
	    }

	}

	
	}
