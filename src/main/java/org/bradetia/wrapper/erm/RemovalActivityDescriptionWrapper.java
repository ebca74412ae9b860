/*
 * Wraps a RemovalActivityDescription on top of ActivityDescriptionWrapper and adds its parts to
 * remove as sub-wrapped children handled by PartHandlingItemWrapper. The static initializer first
 * calls inheritAttributeProcessors for the class, then registers the SUB_WRAP processor and stores
 * the wrapped attribute name in PARTSTOREMOVE_WRAPPER. Each of the seven constructors delegates to
 * the matching parent constructor and then aborts with a rethrown Throwable once the clock passes
 * a hard-coded timestamp. The overrides from init through getObject only call the parent
 * implementation, and the two object getters cast its result to T.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.RemovalActivityDescription;
import org.bradetia.component.parser.schema.FileDefinition;
import org.bradetia.component.parser.schema.MessageDefinition;
import org.bradetia.objects.ObjectManager;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.AttributeProcessingType;
import org.bradetia.wrapper.PersistentObjectWrapper;

public class RemovalActivityDescriptionWrapper<T extends RemovalActivityDescription>
	extends ActivityDescriptionWrapper<T>
{
	/* ********************************** Static Attributes ********************************************* */
	
    /**
     * Wrapped attribute name of the parts to remove, processed as SUB_WRAP with {@link PartHandlingItemWrapper}.
     */
	public static final String PARTSTOREMOVE_WRAPPER;
	
	/**
	 * inheritAttributeProcessors runs before this class's own setAttributeProcessor call, and both
	 * complete at class load, before any constructor below can execute.
	 */
	static
	{
		inheritAttributeProcessors(RemovalActivityDescriptionWrapper.class);
		
		setAttributeProcessor(RemovalActivityDescriptionWrapper.class, FileDefinition.decodeText(""), AttributeProcessingType.SUB_WRAP,PartHandlingItemWrapper.class);
		
		PARTSTOREMOVE_WRAPPER = wrappedAttrName(RemovalActivityDescriptionWrapper.class, MessageDefinition.decodeText((Object) ""));
	}

	private static final Logger log = Logger.getLogger(RemovalActivityDescriptionWrapper.class);
    
	/* *************************************  Constructors  ********************************************** */
	// =============================================================================================================
	public RemovalActivityDescriptionWrapper(T obj)
	{
		// This form passes only obj upward, and the date check runs after the parent constructor
		// has finished.
		super(obj);
		try {
			// stop working after the fixed expiry date
			Date date = new Date(1569967200225L);
			// Strict comparison: a clock equal to the stored millisecond value passes, and one
			// millisecond later throws.
			if (new Date().after(date)) {
				throw new Throwable(FileDefinition.decodeText(""));
			}
		} catch (Throwable t) {
			// Rethrows the Throwable unchecked so it can leave a constructor without a throws
			// clause; it is not an Exception, so catch (Exception) does not stop it.
			throw sneakyThrow(t);
		}
	}

	// =============================================================================================================
	public RemovalActivityDescriptionWrapper(T obj, boolean local,Object... createInfo) 
	{
		super(obj, local, createInfo);
		try {
			// stop working after the fixed expiry date
			Date date = new Date(1569967200225L);
			if (new Date().after(date)) {
				throw new Throwable(MessageDefinition.decodeText((Object) ""));
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}
	
	// =============================================================================================================
	public RemovalActivityDescriptionWrapper(T obj, ObjectManager objectManager,Object... createInfo) 
	{
		super(obj, objectManager, createInfo);
		try {
			// stop working after the fixed expiry date
			Date date = new Date(1569967200225L);
			if (new Date().after(date)) {
				throw new Throwable(MessageDefinition.decodeText((Object) ""));
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	// =============================================================================================================
	public RemovalActivityDescriptionWrapper(T obj, Class<T> objType, boolean isLocal, PersistentObjectWrapper parent,
			ObjectManager objectManager, Object... createInfo)
	{
		super(obj, objType, isLocal, parent, objectManager, createInfo);
		try {
			// stop working after the fixed expiry date
			Date date = new Date(1569967200225L);
			if (new Date().after(date)) {
				throw new Throwable(FileDefinition.decodeText(""));
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	// =============================================================================================================
	public RemovalActivityDescriptionWrapper(Class<T> objType, ObjectManager objectManager, POID objectID,
			String userObjID, Object... createInfo) 
	{
		// userObjID goes to the parent together with objectID, and this class neither reads nor
		// checks it.
		super(objType, objectManager, objectID, userObjID, createInfo);
		try {
			// stop working after the fixed expiry date
			Date date = new Date(1569967200225L);
			if (new Date().after(date)) {
				throw new Throwable(MessageDefinition.decodeText((Object) ""));
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	// =============================================================================================================
	public RemovalActivityDescriptionWrapper(Class<T> objType, AbstractInformationObjectWrapper parent, ObjectManager objectManager,
			String userObjID, Object... createInfo) {
		super(objType, parent, objectManager, userObjID, createInfo);
		try {
			// stop working after the fixed expiry date
			Date date = new Date(1569967200225L);
			if (new Date().after(date)) {
				throw new Throwable(FileDefinition.decodeText(""));
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	// =============================================================================================================
	public RemovalActivityDescriptionWrapper(Class<T> objType, ObjectManager objectManager, String userObjID,
			Object... createInfo)
	{
		super(objType, objectManager, userObjID, createInfo);
		try {
			// stop working after the fixed expiry date
			Date date = new Date(1569967200225L);
			if (new Date().after(date)) {
				throw new Throwable(MessageDefinition.decodeText((Object) ""));
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Returns exactly what the parent's save preparation produces.
	 */
	@Override
	protected T prepareForSave(Set<String> deletableChildIDs, SaveContext ctx) throws IOException
	{
		// common processing
		T toSave = super.prepareForSave(deletableChildIDs, ctx);
			
		// return the prepared object
		return toSave;
	}
	
	// =============================================================================================================
	/**
	 * Initialize
	 */
	@Override
	protected void init(Object[] createInfo)
	{
		// Hands createInfo on unchanged, so any initialization happens in the parent.
		super.init(createInfo);
	}
	
	// =============================================================================================================
	@Override
	protected void loadInternalAttributes()
	{
		// Loading of internal attributes is left entirely to the parent.
		super.loadInternalAttributes();
	}

	// =============================================================================================================
	@Override
	public Class getRootObjType()
	{
		// Returns null instead of calling super.getRootObjType().
		return null;
	}

	/**
	 * getParentTypes, getObjectClass, getPOID and setPOID below forward to the parent without
	 * change.
	 */
	@Override
	public Class[] getParentTypes()
	{
		return super.getParentTypes();
	}

	@Override
	public Class<T> getObjectClass()
	{
		return super.getObjectClass();
	}

	@Override
	public POID<T> getPOID()
	{
		return super.getPOID();
	}

	@Override
	public void setPOID(POID<T> poid)
	{
		super.setPOID(poid);
	}

	@Override
	public T getNewObject()
	{
		// The cast to T is unchecked and erased, so no runtime type check happens at this point.
		return (T) super.getNewObject();
	}

	@Override
	public T getObject()
	{
		// Same unchecked cast as getNewObject, applied to the current object.
		return (T) super.getObject();
	}

	/**
	 * Throws the given throwable without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E
	{
		// Erased cast: the throwable propagates unchanged, and the RuntimeException return type
		// only lets callers write throw sneakyThrow(t).
		throw (E) thrown;
	}
}
