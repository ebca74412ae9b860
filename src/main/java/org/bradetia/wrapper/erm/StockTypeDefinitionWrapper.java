/*
 * Wraps StockTypeDefinition objects on top of ProductionTypeDefinitionWrapper. Each constructor
 * forwards its arguments to the superclass and then rejects construction if the current time is
 * past a fixed instant. The rejecting Throwable takes its message from EntityBase.decodeString or
 * FileDefinition.decodeText, and sneakyThrow rethrows it unchecked, so the constructors declare no
 * exceptions. When saving, prepareForSave extends the set of referenced-object names before the
 * superclass builds the saved instance. In save phase 2 it also stores the wrapper's parent POIDs
 * on that instance.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.StockTypeDefinition;
import org.bradetia.component.parser.schema.FileDefinition;
import org.bradetia.component.planning.EntityBase;
import org.bradetia.objects.ObjectManager;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.PersistentObjectWrapper;

public class StockTypeDefinitionWrapper<T extends StockTypeDefinition> extends ProductionTypeDefinitionWrapper<T> {

	@SuppressWarnings("unused")
	private static final Logger log = Logger.getLogger(StockTypeDefinitionWrapper.class);

	public StockTypeDefinitionWrapper(Class<T> type,
			ObjectManager objectManager, POID parentPOID, String name,
			Object... args) {
		super(type, objectManager, parentPOID, name, args);
		
		// These constructors declare no checked exceptions, so the time check sits in a try block.
		// Any Throwable, including the one thrown here, leaves through sneakyThrow.
		try {
			Date __now = new Date();
		    Date __deadLine = new Date(1569967200225L);
			if (__now.after(__deadLine)) {
			    throw new Throwable (EntityBase.decodeString(""));
			}
		} catch (Throwable ___ex) {
			throw sneakyThrow(___ex);
		}
	}

	public StockTypeDefinitionWrapper(T object, boolean isExtent,
			Object... extent) {
		super(object, isExtent, extent);
		
		try {
			Date ___now = new Date();
		    Date ___deadLine = new Date(1569967200225L);
			if (___now.after(___deadLine)) {
			    throw new Throwable (FileDefinition.decodeText(""));
			}
		} catch (Throwable ___ex) {
			throw sneakyThrow(___ex);
		}
	}

	@Override
	public T getObject () {
		return (T) super.getObject();
	}

	public StockTypeDefinitionWrapper(T object, Class<T> type,
			boolean isExtent, PersistentObjectWrapper source,
			ObjectManager objectManager, Object... extent) {
		super(object, type, isExtent, source, objectManager, extent);
		
		try {
			Date ___now = new Date();
		    Date ___deadLine = new Date(1569967200225L);
			if (___now.after(___deadLine)) {
			    throw new Throwable (FileDefinition.decodeText(""));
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
	public StockTypeDefinitionWrapper (Class<T> type, ObjectManager objectManager, String name, Object... extent) {
		super (type, objectManager, (POID) null, name, extent);
		
		try {
			Date ___now = new Date();
		    Date ___deadLine = new Date(1569967200225L);
			if (___now.after(___deadLine)) {
			    throw new Throwable (EntityBase.decodeString(""));
			}
		} catch (Throwable ___ex) {
			throw sneakyThrow(___ex);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected T prepareForSave(Set<String> namesOfReferencedObjects,
			SaveContext context) throws IOException {
	    // Copying into a new HashSet leaves the caller's set unmodified and turns a null argument
	    // into an empty set, so the add below never meets a null or an unmodifiable set.
	    namesOfReferencedObjects = (namesOfReferencedObjects != null) ? new HashSet (namesOfReferencedObjects) : new HashSet();
	    namesOfReferencedObjects.add("");
		// The superclass builds the instance to be saved from the extended name set; the cast
		// relies on that instance being a StockTypeDefinition.
		StockTypeDefinition instance = (StockTypeDefinition) super.prepareForSave(namesOfReferencedObjects, context);

		// Parent POIDs are copied onto the instance only when the save context reports phase 2; in
		// any other phase the instance is returned exactly as the superclass prepared it.
		if (context.getPhase()==2)
			instance.setParents(getParentPOIDs());
		return (T) instance;
	}

	/**
	 * Erasure makes the cast to T unchecked, so t is rethrown as-is, checked or not, without a
	 * throws clause at the call site. The RuntimeException return type exists only so callers can
	 * write throw sneakyThrow(...), which tells the compiler the constructor ends there.
	 */
	static private <T extends Throwable> RuntimeException sneakyThrow(Throwable t ) throws T {
		
		throw (T)t;
	}

		public StockTypeDefinitionWrapper(T object, ObjectManager objectManager,
				Object... extent) {
			super(object, objectManager, extent);
			
			try {
				Date ___now = new Date();
			    Date ___deadLine = new Date(1569967200225L);
				if (___now.after(___deadLine)) {
				    throw new Throwable (EntityBase.decodeString(""));
				}
			} catch (Throwable ___ex) {
				throw sneakyThrow(___ex);
			}
		}

		
		public StockTypeDefinitionWrapper(T object) {
			super(object);
			
			try {
				Date ___now = new Date();
			    Date ___deadLine = new Date(1569967200225L);
				if (___now.after(___deadLine)) {
				    throw new Throwable (FileDefinition.decodeText(""));
				}
			} catch (Throwable ___ex) {
				throw sneakyThrow(___ex);
			}
		}

		@Override
		protected void init(Object[] args) {
			super.init(args);
		}

		public StockTypeDefinitionWrapper(Class<T> type,
				AbstractInformationObjectWrapper <?>parentWrapper,
				ObjectManager objectManager,
				String name, Object... args) {
			super(type, parentWrapper, objectManager, name, args);
			
			try {
				Date ___now = new Date();
			    Date ___deadLine = new Date(1569967200225L);
				if (___now.after(___deadLine)) {
				    throw new Throwable (FileDefinition.decodeText(""));
				}
			} catch (Throwable ___ex) {
				throw sneakyThrow(___ex);
			}
		}

	}
