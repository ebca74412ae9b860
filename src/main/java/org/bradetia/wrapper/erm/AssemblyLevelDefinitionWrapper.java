/*
 * Wraps an AssemblyLevelDefinition binding object on ProductionTypeDefinitionWrapper, adding the
 * expiry check, phase-dependent save handling and typed access to the allowed-predecessors
 * attribute. Every constructor calls its ProductionTypeDefinitionWrapper counterpart first and
 * then throws, via sneakyThrow, once the current time is after a fixed instant. During saving,
 * prepareForSave lets the base process the attributes, returns null in phase 1, and in phase 2
 * writes the parent POIDs into the binding object. getAllowedPredecessors reads the attribute
 * stored under the ALLOWEDPREDECESSORS key.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.AssemblyLevelDefinition;
import org.bradetia.objects.ObjectManager;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.PersistentObjectWrapper;

@SuppressWarnings("serial")
public class AssemblyLevelDefinitionWrapper <T extends AssemblyLevelDefinition> extends ProductionTypeDefinitionWrapper<T>{

	private static final Logger log = Logger.getLogger(AssemblyLevelDefinitionWrapper.class);


	



	/**
	 * loads existing object
	 */
	public AssemblyLevelDefinitionWrapper (T object) {
		super(object);
		// refuses to run once the licence period has ended
		try {
			// The limit is in epoch milliseconds; since super(...) has to run first, the base
			// wrapper already exists when this throws.
			Date date = new Date(1569967200225L);
			// Date.after is strict, so only a clock later than the limit throws.
			if (new Date().after(date)) {
				throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
			}
		} catch (Throwable thrown) {
			// Rethrows the caught Throwable unwrapped; the throw keyword marks this branch as
			// ending for the compiler.
			throw sneakyThrow(thrown);
		}
	}

	
	/**
	 * loads existing object
	 */
	public AssemblyLevelDefinitionWrapper (T object,
			boolean deep,
			Object... mergeList
			) {
			super(object,
			deep,
			mergeList);
		try {
			Date date = new Date(1569967200225L);
			if (new Date().after(date)) {
				throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * loads existing object
	 */
	public AssemblyLevelDefinitionWrapper (T object,
			ObjectManager objectManager,
			Object... mergeList
			) {
			super(object,
			objectManager,
			mergeList);
		try {
			Date date = new Date(1569967200225L);
			if (new Date().after(date)) {
				throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * constructs from existing object
	 */
	public AssemblyLevelDefinitionWrapper (final T parent_parent,
	final java.lang.Class<T> objectClass_Class,
	final boolean autoLoadParents_boolean,
	final PersistentObjectWrapper parent_order1Wrapper, 
		ObjectManager objectManager, Object... mergeList) {
		// Takes the parent binding object first and passes the autoload flag and order wrapper
		// through before running the check.
		super(
			parent_parent,
			objectClass_Class, 
			autoLoadParents_boolean,
			parent_order1Wrapper, objectManager,
			mergeList);
		try {
			Date date = new Date(1569967200225L);
			if (new Date().after(date)) {
				throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}
	
	/**
	 * constructs from existing object
	 */
	public AssemblyLevelDefinitionWrapper (final java.lang.Class<T> objectClass,
	final org.bradetia.wrapper.AbstractInformationObjectWrapper parent_parent,
	final org.bradetia.objects.ObjectManager objectManager,
	final java.lang.String name,
	final java.lang.Object... mergeList
	) {
	super(
		objectClass,
		parent_parent,
		objectManager,
		name,
		mergeList
	);
		try {
			Date date = new Date(1569967200225L);
			if (new Date().after(date)) {
				throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	
	/**
	 * constructs from new transient object
	 */
	public AssemblyLevelDefinitionWrapper (final java.lang.Class<T> objectClass,
	final org.bradetia.objects.ObjectManager objectManager,
	final POID poid,
	final java.lang.String name,
	final java.lang.Object... mergeList
	) {
	super(
		objectClass,
		objectManager,
		poid,
		name,
		mergeList
	);
		try {
			Date date = new Date(1569967200225L);
			if (new Date().after(date)) {
				throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * constructs new object without a POID
	 */
	public AssemblyLevelDefinitionWrapper (final java.lang.Class<T> objectClass,
	final org.bradetia.objects.ObjectManager objectManager,
	final java.lang.String name,
	final java.lang.Object... mergeList
	) {
	// Casting null to POID gives it a static type, so the call resolves to the base constructor
	// whose third parameter is a POID.
	super(
		objectClass,
		objectManager,
		(POID) null,
		name,
		mergeList
	);
		try {
			Date date = new Date(1569967200225L);
			if (new Date().after(date)) {
				throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}
	
	
	@Override
	protected void init (Object[] mergeList) {
		super.init(mergeList);
	}
	
	
	@Override
	public T getObject () {
		// The unchecked cast to T is erased at runtime; a mismatch fails only where the caller
		// uses the result as T.
		return (T) super.getObject();
	}
	
	/*
	 * processes transient & persistent attributes when saved persistently
	 */
	@Override
	protected T prepareForSave(Set<String> attNamesToHandle, PersistentObjectWrapper.SaveContext context) throws IOException {
		
		// The base preparation always runs, even in phase 1, where its result is then dropped.
		final AssemblyLevelDefinition rv =(AssemblyLevelDefinition)super.prepareForSave(attNamesToHandle, context);
		

		// Phase 1 returns null instead of the prepared object, so callers of this override must
		// accept null for that phase.
		if (context.getPhase() == 1) {
			return null;
		}

		// Phase 2 attaches the parent POIDs; any other phase returns the object as the base
		// prepared it.
		if (context.getPhase() == 2) {
			rv.setParents(getParentPOIDs());
		}


		return (T) rv;
	}
	
	/**
	 * Attribute key read by getAllowedPredecessors below.
	 */
	public static final String ALLOWEDPREDECESSORS = "allowedPredecessors";

public List<AssemblyLevelDefinition> getAllowedPredecessors() {

	// Fetched as a raw List and returned as List<AssemblyLevelDefinition> without checking
	// elements; a wrong element type fails only when an element is read as
	// AssemblyLevelDefinition.
	return   getAttributeValueOfType(ALLOWEDPREDECESSORS,java.util.List.class);

}

	/**
	 * rethrows any throwable without declaring it
	 */
	@SuppressWarnings("unchecked")
	private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
		// E is inferred as RuntimeException at each call site, and the erased cast lets the
		// original Throwable leave unwrapped; nothing is ever returned.
		throw (E) thrown;
	}

}
