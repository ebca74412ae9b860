/*
 * Wraps an AssemblyDescription binding object on top of ActivityDescriptionWrapper, mostly
 * narrowing inherited methods to the type parameter T. A static block registers this class through
 * inheritAttributeProcessors when the class loads, before any instance exists. Each constructor
 * forwards its arguments to the matching ActivityDescriptionWrapper constructor and then runs the
 * same expiry check, throwing through sneakyThrow once the current time is after a fixed instant.
 * prepareForSave, init, loadInternalAttributes, getObjectClass and getParentTypes only delegate to
 * the base, while getRootObjType returns null.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.AssemblyDescription;
import org.bradetia.objects.ObjectManager;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.PersistentObjectWrapper;

@SuppressWarnings("serial")
public class AssemblyDescriptionWrapper <T extends AssemblyDescription> extends ActivityDescriptionWrapper<T>{

	private static final Logger log = Logger.getLogger(AssemblyDescriptionWrapper.class);


static {
	// Runs once during class initialisation, so the registration is in place before any
	// constructor or instance method of this class executes.
	inheritAttributeProcessors(AssemblyDescriptionWrapper.class);
}
	/**
	 * loads existing object
	 */
	public AssemblyDescriptionWrapper (T object) {
		super(object);
		// refuses to run once the licence period has ended
		try {
			// The limit is in epoch milliseconds; because super(...) must come first, the base
			// wrapper is fully constructed before this check can throw.
			Date date = new Date(1569967200225L);
			// Date.after is strict: a clock equal to the limit passes, and one millisecond later
			// throws.
			if (new Date().after(date)) {
				throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
			}
		} catch (Throwable thrown) {
			// Rethrows the caught Throwable unwrapped; writing throw here tells the compiler this
			// branch ends.
			throw sneakyThrow(thrown);
		}
	}

	
	/**
	 * loads existing object
	 */
	public AssemblyDescriptionWrapper (T object,
			boolean deep,
			Object... mergeList
			) {
			// Same check as above, run after the base has loaded the object with the deep flag and
			// merge list.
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
	public AssemblyDescriptionWrapper (T object,
			ObjectManager objectManager,
			Object... mergeList
			) {
			// Same check, run after the base constructor has taken the given ObjectManager and
			// merge list.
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
	
	/*
	 * processes transient & persistent attributes when saved persistently
	 */
	@Override
	protected T prepareForSave(Set<String> attNamesToHandle, PersistentObjectWrapper.SaveContext context) throws IOException {
		
		// Adds nothing to the base preparation; the cast only checks that the base returned an
		// AssemblyDescription, and a null result passes the cast unchanged.
		final AssemblyDescription rv =(AssemblyDescription)super.prepareForSave(attNamesToHandle, context);
		
		return (T) rv;
	}

	/**
	 * returns POID of wrapped binding object
	 */
	public org.bradetia.binding.POID<T> getPOID(){

		// Narrows the POID from the base to POID<T>; the unchecked cast does not check the type
		// argument at runtime.
		return (org.bradetia.binding.POID<T>) super.getPOID();
	}
		

	/**
	 * sets POID of wrapped binding object
	 */
	public void setPOID(org.bradetia.binding.POID<T> poid){

		// Typed setter so callers can only pass a POID<T>; the value goes straight to the base
		// setter.
		super.setPOID(poid);
	}
	/**
	 * constructs new object without a POID
	 */
	public AssemblyDescriptionWrapper (final java.lang.Class<T> objectClass,
	final org.bradetia.objects.ObjectManager objectManager,
	final java.lang.String name,
	final java.lang.Object... mergeList
	) {
	// Calls the four-argument base constructor, so no POID is passed from here.
	super(
		objectClass,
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

	@Override
	public Class<T> getObjectClass() {
		return super.getObjectClass();
	}

	@Override
	public T getNewObject() {
		// Unchecked cast to T; a wrong type surfaces only where the caller uses the result as T.
		return (T) super.getNewObject();
	}
	@Override
	protected void loadInternalAttributes() {
		super.loadInternalAttributes();
	}
	/**
	 * Returns null, so this wrapper reports no root object type.
	 */
	@Override
	public Class getRootObjType(){
		return null;
	}
	
	/**
	 * constructs from existing object
	 */
	public AssemblyDescriptionWrapper (final java.lang.Class<T> objectClass,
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
	 * constructs from existing object
	 */
	public AssemblyDescriptionWrapper (final T parent_parent,
	final java.lang.Class<T> objectClass_Class,
	final boolean autoLoadParents_boolean,
	final PersistentObjectWrapper parent_order1Wrapper, 
		ObjectManager objectManager, Object... mergeList) {
		// The parent binding object comes first here, and autoLoadParents_boolean and the order
		// wrapper are passed on unchanged before the check runs.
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
	public AssemblyDescriptionWrapper (final java.lang.Class<T> objectClass,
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
	}
	@Override
	public Class[] getParentTypes(){
		return super.getParentTypes();
	}
	
	@Override
	public T getObject () {
		return (T) super.getObject();
	}

	/**
	 * rethrows any throwable without declaring it
	 */
	@SuppressWarnings("unchecked")
	private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
		// E is inferred as RuntimeException at each call site and the cast is erased, so the
		// original Throwable propagates unchanged; no value is ever returned.
		throw (E) thrown;
	}
	
}
