/*
 * Wraps a Cutter binding object as cutting equipment, and all behaviour comes from
 * CuttingEquipmentWrapper. Each of the seven constructors forwards its arguments to the matching
 * superclass constructor. It then checks the current time against a fixed expiry instant and
 * throws once that instant has passed, which aborts construction. The init, prepareForSave and
 * getObject overrides only delegate to the superclass. Class loading runs the static block once,
 * before any instance exists.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Cutter;
import org.bradetia.objects.ObjectManager;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.PersistentObjectWrapper;

public class CutterWrapper<T extends Cutter> extends CuttingEquipmentWrapper<T> {

	private static final Logger log = Logger.getLogger(CutterWrapper.class);


	static {
		// Called with this class when it is loaded, so it completes before any of the constructors
		// below execute.
		inheritAttributeProcessors(CutterWrapper.class);
	}
	
	public CutterWrapper(Class<T> wrapperClass, AbstractInformationObjectWrapper parent, ObjectManager objMan, String childClassName, Object... parameters) {
		super(wrapperClass, parent, objMan, childClassName, parameters);
		
		//LICENSE CHECK --------------------------
        try {
					// The check follows super(...), so a Throwable here discards an instance whose
					// superclass part is already built, and the caller receives no wrapper.
					Date expDate = new Date(1569967200225L);
					if(new Date().after(expDate)) {
						throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
					}
				} catch (Throwable e) {
					// The caught Throwable is passed on unchanged through rethrow; the throw
					// keyword only marks this path as not completing for the compiler.
					throw rethrow(e);
				}
	}

	@Override
	protected void init(Object[] parameters) {
		super.init(parameters);
	}
	
	public CutterWrapper(T object, ObjectManager objMan, Object... parameters) {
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
	
	
	public CutterWrapper(Class<T> wrapperClass, ObjectManager objMan, String wrapperFileName, Object... parameters) {
		// Passes an explicitly cast null POID to the ID-taking superclass constructor, which also
		// selects that overload unambiguously.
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

	
	public CutterWrapper(T object) {
		super(object);
		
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
	
	
	/**
	 * Used to retrieve an object reference from the data store with the specified ID.
	 *
	 * @param id The ID of the object to retrieve.
	 */
	public CutterWrapper(Class<T> wrapperClass, ObjectManager objMan, POID id, String wrapperFileName, Object... parameters) {
		super(wrapperClass, objMan, id, wrapperFileName, parameters);
		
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
	
	public CutterWrapper(T object, Class<T> binding, boolean load, PersistentObjectWrapper parent, ObjectManager objMan, Object... parameters) {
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

	public CutterWrapper(T object, boolean fileLoaded, Object... parameters) {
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

	
	@Override
	protected T prepareForSave(Set<String> attributeList, SaveContext ctx) throws IOException {
		return super.prepareForSave(attributeList, ctx);
	}


	@Override
	public T getObject() {
		return super.getObject();
	}

	// Rethrows the given throwable unchanged without having to declare it.
	private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
		// Erasure makes the cast to E a no-op, so the original object is rethrown, and E is
		// inferred as an unchecked type, so no throws clause is needed.
		throw (E) thrown;
	}
	
}
