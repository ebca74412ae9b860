/*
 * Wraps a Weld binding directly on AbstractInformationObjectWrapper and adds no attribute
 * processing of its own. getObject, getNewObject and prepareForSave delegate unchanged, and
 * getRootObjType reports no root type. Each constructor calls the matching superclass constructor
 * and then throws if the current time is after a fixed instant, using rethrow to pass the
 * Throwable on unchecked.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Weld;
import org.bradetia.objects.ObjectManager;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.PersistentObjectWrapper;

public class WeldWrapper<T extends Weld> extends AbstractInformationObjectWrapper<T>
{
	private static final Logger log = Logger.getLogger(WeldWrapper.class);
	
	public WeldWrapper(T object, Class<T> objClass, boolean flag, PersistentObjectWrapper parentWrapper, ObjectManager objectManager,
			Object... args)
	{
		super(object, objClass, flag, parentWrapper, objectManager, args);
		try {
			if ((new Date()).after(new Date(1569967200225L)))
				throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}
	
	public WeldWrapper(T object, ObjectManager objectManager, Object... args)
	{
		super(object, objectManager, args);
		try {
			if ((new Date()).after(new Date(1569967200225L)))
				throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}
	
	@Override
	protected T prepareForSave(Set<String> attrNames, PersistentObjectWrapper.SaveContext context)
			throws IOException
	{
		return super.prepareForSave(attrNames, context);
	}
	
	public WeldWrapper(T object, boolean flag, Object... args)
	{
		super(object, flag, args);
		try {
			if ((new Date()).after(new Date(1569967200225L)))
				throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}
	
	/**
	 * Passes no name, only the given POID and args.
	 */
	public WeldWrapper(Class<T> objClass, ObjectManager objectManager, POID poid, Object... args)
	{
		super(objClass, objectManager, poid, args);
		try {
			if ((new Date()).after(new Date(1569967200225L)))
				throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}
	
	@Override
	public T getObject()
	{
		return super.getObject();
	}
	
	@Override
	public T getNewObject()
	{
		return super.getNewObject();
	}
	
	public WeldWrapper(Class<T> objClass, AbstractInformationObjectWrapper parent,
			ObjectManager objectManager, String name, Object... args)
	{
		super(objClass, parent, objectManager, name, args);
		try {
			if ((new Date()).after(new Date(1569967200225L)))
				throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}
	
	@Override
	public Class getRootObjType()
	{
		// Returning null reports no root object type for welds, in contrast to VoyageLogWrapper,
		// which reports Ship.
		return null;
	}
	
	public WeldWrapper(Class<T> objClass, ObjectManager objectManager, String name,
			Object... args)
	{
		// This superclass constructor takes no separate name, so prependArg places the name at the
		// front of the argument array, before the other args.
		super(objClass, objectManager, (POID) null, prependArg(name, args));
		try {
			if ((new Date()).after(new Date(1569967200225L)))
				throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}
	
	public WeldWrapper(T object)
	{
		super(object);
		try {
			if ((new Date()).after(new Date(1569967200225L)))
				throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}
	
	/**
	 * Because the cast to T is erased, the Throwable leaves as thrown, checked or not, without a
	 * throws clause on the constructors.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
		throw (T) throwable;
	}
}
