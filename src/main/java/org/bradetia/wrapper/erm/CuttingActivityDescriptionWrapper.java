/*
 * Wraps a CuttingActivityDescription binding as an activity description. Every constructor
 * forwards to the matching superclass constructor and then throws once a fixed expiry instant has
 * passed. Almost every override simply delegates to ActivityDescriptionWrapper; this covers object
 * access, POID get and set, save preparation, parent types, object class, init and internal
 * attribute loading. getRootObjType is the only override with behaviour of its own, and it always
 * returns null.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.CuttingActivityDescription;
import org.bradetia.objects.ObjectManager;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.PersistentObjectWrapper;

public class CuttingActivityDescriptionWrapper<T extends CuttingActivityDescription> extends ActivityDescriptionWrapper<T> {

	private static final Logger log = Logger.getLogger(CuttingActivityDescriptionWrapper.class);


	static {
		// Executes once, at class load, with this class, before any constructor can be called.
		inheritAttributeProcessors(CuttingActivityDescriptionWrapper.class);
	}

	@Override
	public T getObject() {
		return super.getObject();
	}


	public CuttingActivityDescriptionWrapper(Class<T> wrapperClass, ObjectManager objMan, POID id, String wrapperFileName, Object... parameters) {
		super(wrapperClass, objMan, id, wrapperFileName, parameters);
		
		//LICENSE CHECK --------------------------
        try {
					// The check runs after super(...) returns, so on expiry the already
					// initialised superclass state is abandoned along with the whole object.
					Date expDate = new Date(1569967200225L);
					if(new Date().after(expDate)) {
						throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
					}
				} catch (Throwable e) {
					// rethrow passes the caught Throwable on unchanged, and the surrounding throw
					// only tells the compiler this path does not fall through.
					throw rethrow(e);
				}
	}

	@Override
	public T getNewObject() {
		return super.getNewObject();
	}



	@Override
	protected void init(Object[] parameters) {
		super.init(parameters);
	}

	public CuttingActivityDescriptionWrapper(T object, boolean fileLoaded, Object... parameters) {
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

	public CuttingActivityDescriptionWrapper(T object, ObjectManager objMan, Object... parameters) {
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

	@Override
	public POID<T> getPOID() {
		return super.getPOID();
	}

	@Override
	public void setPOID(POID<T> poid) {
		super.setPOID(poid);
	}

	@Override
	protected T prepareForSave(Set<String> attributeList, SaveContext ctx) throws IOException {
		return super.prepareForSave(attributeList, ctx);
	}

	public CuttingActivityDescriptionWrapper(Class<T> wrapperClass, AbstractInformationObjectWrapper parent, ObjectManager objMan, String childClassName, Object... parameters) {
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

	@Override
	public Class[] getParentTypes() {
		return super.getParentTypes();
	}

	public CuttingActivityDescriptionWrapper(Class<T> wrapperClass, ObjectManager objMan, String wrapperFileName, Object... parameters) {
		// Calls the superclass constructor that takes no POID at all, whereas the file-name
		// constructors of the other wrappers in this package pass a null POID.
		super(wrapperClass, objMan, wrapperFileName, parameters);
		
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
	public Class getRootObjType() {
		// Returns null instead of delegating, so any caller of getRootObjType on this wrapper must
		// handle a null root type.
		return null;
	}

	@Override
	public Class<T> getObjectClass() {
		return super.getObjectClass();
	}
	
	public CuttingActivityDescriptionWrapper(T object, Class<T> binding, boolean load, PersistentObjectWrapper parent, ObjectManager objMan, Object... parameters) {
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

	public CuttingActivityDescriptionWrapper(T obj) {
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
	protected void loadInternalAttributes() {
		super.loadInternalAttributes();
	}

	// Rethrows the given throwable unchanged without having to declare it.
	private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
		// The cast to E is erased, so the same Throwable object is thrown, and the unchecked
		// inference of E removes the need for a throws clause at call sites.
		throw (E) thrown;
	}

}
