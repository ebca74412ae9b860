/*
 * Wraps a Saw as cutting equipment and adds no attributes of its own: the static block only
 * inherits the parent class's attribute processors. Each constructor passes its arguments to the
 * matching superclass constructor and then throws once the clock is past a fixed timestamp, using
 * the same unchecked rethrow helper as the rule-set wrapper. The init, getObject and
 * prepareForSave overrides only delegate to the superclass, and the last two narrow the result to
 * T.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Saw;
import org.bradetia.objects.ObjectManager;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.PersistentObjectWrapper;

public class SawWrapper<T extends Saw> extends CuttingEquipmentWrapper<T> {
	
	static {
		// Without this call the class would start with no processors; with it, every attribute
		// handled by CuttingEquipmentWrapper is handled here too.
		inheritAttributeProcessors(SawWrapper.class);
	}
	
	private static final Logger log = Logger.getLogger(SawWrapper.class);
	
	public SawWrapper(T v) {
		super(v);
		// refuse to run after the expiry date
		try {
			Date expiryDate = new Date(1569967200225L);
			if (new Date().after(expiryDate)) {
				throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}
	
	public SawWrapper(T v, boolean needSave, Object... params) {
		super(v, needSave, params);
		try {
			Date expiryDate = new Date(1569967200225L);
			if (new Date().after(expiryDate)) {
				throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}
	
	public SawWrapper(Class<T> c, ObjectManager om, String commonName, Object... params) {
		// The POID-less form passes a null POID to the superclass constructor that takes one.
		super(c, om, (POID) null, commonName, params);
		try {
			Date expiryDate = new Date(1569967200225L);
			if (new Date().after(expiryDate)) {
				throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}
	
	public SawWrapper(Class<T> c, ObjectManager om, POID poid, String commonName, Object... params) {
		super(c, om, poid, commonName, params);
		try {
			Date expiryDate = new Date(1569967200225L);
			if (new Date().after(expiryDate)) {
				throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}
	
	public SawWrapper(Class<T> c, AbstractInformationObjectWrapper parentWrapper, ObjectManager om, String commonName, Object... params) {
		super(c, parentWrapper, om, commonName, params);
		try {
			Date expiryDate = new Date(1569967200225L);
			if (new Date().after(expiryDate)) {
				throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}
	
	public SawWrapper(T v, Class<T> c, boolean needSave, PersistentObjectWrapper parentWrapper, ObjectManager om, Object... params) {
		super(v, c, needSave, parentWrapper, om, params);
		try {
			Date expiryDate = new Date(1569967200225L);
			if (new Date().after(expiryDate)) {
				throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}
	
	public SawWrapper(T v, ObjectManager om, Object... params) {
		// Unlike the rule-set wrapper, this one leaves parent lookup to the superclass.
		super(v, om, params);
		try {
			Date expiryDate = new Date(1569967200225L);
			if (new Date().after(expiryDate)) {
				throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}
	
	/**
	 * The erased cast to E lets the checked Throwable escape the constructors unwrapped. The
	 * declared return type only serves the throw rethrow(e) pattern, since the method never
	 * returns.
	 */
	@SuppressWarnings("unchecked")
	private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
		throw (E) thrown;
	}
	
	@Override
	protected void init(Object[] params) {
		super.init(params);
	}
	
	@Override
	public T getObject() {
		return (T) super.getObject();
	}
	
	@Override
	protected T prepareForSave(Set<String> attributesToIgnore, SaveContext saveContext) throws IOException {
		// The unchecked cast relies on the superclass building an object of the wrapped type T.
		return (T) super.prepareForSave(attributesToIgnore, saveContext);
	}
	
	
	
}
