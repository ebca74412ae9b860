/*
 * Wraps an AnalysisScenario binding object for the wrapper base class, adding an expiry check at
 * construction and parent handling on save. Every constructor first calls the matching
 * AbstractInformationObjectWrapper constructor, then compares the current clock with a fixed
 * instant and throws once it has passed, so no wrapper can be built after that point. init calls
 * initParentAttribute(true) after the base initialisation, and prepareForSave writes the parent
 * POIDs into the binding object during save phase 2. sneakyThrow carries the check's Throwable out
 * of constructors that declare no checked exceptions.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.AnalysisScenario;
import org.bradetia.objects.ObjectManager;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.PersistentObjectWrapper;

@SuppressWarnings("serial")
public class AnalysisScenarioWrapper <T extends AnalysisScenario> extends AbstractInformationObjectWrapper<T>{

	private static final Logger log = Logger.getLogger(AnalysisScenarioWrapper.class);



	/**
	 * loads existing object
	 */
	public AnalysisScenarioWrapper (T object) {
		super(object);
		// refuses to run once the licence period has ended
		try {
			// The limit is in epoch milliseconds; Java requires super(...) to run first, so the
			// base wrapper is already built when this check throws.
			Date date = new Date(1569967200225L);
			// Date.after is strict: a clock exactly equal to the limit still passes, and any later
			// instant throws.
			if (new Date().after(date)) {
				throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
			}
		} catch (Throwable thrown) {
			// Rethrows the caught Throwable as it is; the throw keyword lets the compiler treat
			// this path as ending, since sneakyThrow never returns normally.
			throw sneakyThrow(thrown);
		}
	}

	
	/**
	 * loads existing object
	 */
	public AnalysisScenarioWrapper (T object,
			boolean deep,
			Object... mergeList
			) {
			// Runs the same check as the single-argument constructor after the base has loaded the
			// object with the deep flag and merge list.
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
	public AnalysisScenarioWrapper (T object,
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
	public AnalysisScenarioWrapper (final Class<T> objectClass,
	final AbstractInformationObjectWrapper parent_parent,
	final ObjectManager objectManager,
	final String name,
	final Object... mergeList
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
	 * constructs from existing object
	 */
	public AnalysisScenarioWrapper (final T parent_parent,
	final java.lang.Class<T> objectClass_Class,
	final boolean autoLoadParents_boolean,
	final PersistentObjectWrapper parent_order1Wrapper, 
		ObjectManager objectManager, Object... mergeList) {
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
	 * constructs from new transient object
	 */
	public AnalysisScenarioWrapper (final java.lang.Class<T> objectClass,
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
	
	
	@Override
	protected void init (Object[] mergeList) {
		super.init(mergeList);
		// Called only after super.init(mergeList) has finished, so the base initialisation with
		// the merge list is done first.
		initParentAttribute(true);
	}
	
	/**
	 * Returns null, so this wrapper reports no root object type.
	 */
	@Override
	public Class getRootObjType(){
		return null;
	}
	
	
	@Override
	public T getObject () {
		// The unchecked cast to T is erased at runtime; a binding of another type fails only where
		// the caller uses the result as T.
		return (T) super.getObject();
	}
	
	/*
	 * processes transient & persistent attributes when saved persistently
	 */
	@Override
	protected T prepareForSave(Set<String> attNamesToHandle, PersistentObjectWrapper.SaveContext context) throws IOException {
		
		// The base class processes the attributes first; this override then works on the binding
		// object it returns.
		final AnalysisScenario rv =(AnalysisScenario)super.prepareForSave(attNamesToHandle, context);
		

		// Parents are copied only in phase 2; in any other phase the object is returned as the
		// base prepared it.
		if (context.getPhase() == 2) {
			rv.setParents(getParentPOIDs());
		}
		return (T) rv;
	}

		
	/**
	 * constructs new object without a POID
	 */
	public AnalysisScenarioWrapper (final java.lang.Class<T> objectClass,
	final org.bradetia.objects.ObjectManager objectManager,
	final java.lang.String name,
	final java.lang.Object... mergeList
	) {
	// Casting null to POID gives the argument a static type, so the call resolves to the base
	// constructor whose third parameter is a POID.
	super(objectClass,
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

	/**
	 * rethrows any throwable without declaring it
	 */
	@SuppressWarnings("unchecked")
	private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
		// E is inferred as RuntimeException at each call site, and the cast is erased, so the
		// original Throwable leaves unwrapped; the declared return value is never produced.
		throw (E) thrown;
	}

}
