/*
 * Wraps a RecordedEventLog so the wrapper framework treats its recorded events as sub-wrapped
 * children handled by RecordedEventWrapper. The static initializer registers that rule once at
 * class load and stores the resulting wrapped attribute name in EVENTS_WRAPPER. Each constructor
 * passes its arguments to the matching AbstractInformationObjectWrapper constructor, then compares
 * the clock with a hard-coded millisecond timestamp and aborts construction through sneakyThrow
 * once that moment has passed.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.RecordedEventLog;
import org.bradetia.component.parser.schema.MessageDefinition;
import org.bradetia.component.parser.schema.ObjectFactory;
import org.bradetia.objects.ObjectManager;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.AttributeProcessingType;
import org.bradetia.wrapper.PersistentObjectWrapper;

/**
 * This class wraps the information object RecordedEventLog.
 */
public class RecordedEventLogWrapper<T extends RecordedEventLog> extends
	        AbstractInformationObjectWrapper<T>
{
	/* ********************************** Static Attributes ********************************************* */
	
    /**
     * Wrapped attribute name of the recorded events, processed as SUB_WRAP with {@link RecordedEventWrapper}.
     */
    public static final String EVENTS_WRAPPER;
    
    /**
     * Runs once when the class is first loaded; the processor is registered before wrappedAttrName
     * is called, and the final field is assigned only here, before any constructor can run.
     */
    static 
    {
        setAttributeProcessor(RecordedEventLogWrapper.class, MessageDefinition.decodeText((Object) ""), AttributeProcessingType.SUB_WRAP, RecordedEventWrapper.class);
        
        EVENTS_WRAPPER = wrappedAttrName(RecordedEventLogWrapper.class, ObjectFactory.decodeText(""));
    }

    private static final Logger log = Logger.getLogger(RecordedEventLogWrapper.class);

    /* ********************************* Constructors ****************************************** */

	public RecordedEventLogWrapper(T obj, boolean local, Object... createInfo)
	{
		// The superclass constructor finishes before the date check, so its work on obj and
		// createInfo is already done if the check then throws.
		super(obj, local, createInfo);
		try {
			// stop working after the fixed expiry date
			Date date = new Date(1569967200225L);
			// Date.after is strict: a clock reading equal to the stored millisecond value passes,
			// and only a later one throws.
			if (new Date().after(date)) {
				throw new Throwable(MessageDefinition.decodeText((Object) ""));
			}
		} catch (Throwable t) {
			// The catch only sees the Throwable thrown just above; sneakyThrow lets it leave a
			// constructor with no throws clause, and since it is not an Exception, catch
			// (Exception) blocks do not intercept it.
			throw sneakyThrow(t);
		}
	}

	@SuppressWarnings("unchecked")
	public RecordedEventLogWrapper(T obj, Class<T> objType, boolean isLocal, PersistentObjectWrapper parent, ObjectManager objectManager, Object... createInfo)
    {
        super(obj, objType, isLocal, parent, objectManager, createInfo);    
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
    
	public RecordedEventLogWrapper(T obj, ObjectManager objectManager, Object... createInfo)
	{
		super(obj, objectManager, createInfo);
		try {
			// stop working after the fixed expiry date
			Date date = new Date(1569967200225L);
			if (new Date().after(date)) {
				throw new Throwable(ObjectFactory.decodeText(""));
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}
    
	public RecordedEventLogWrapper(Class<T> objType, ObjectManager objectManager, POID objectID, Object... createInfo)
	{
		super(objType, objectManager, objectID, createInfo);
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

	public RecordedEventLogWrapper(Class<T> objType, AbstractInformationObjectWrapper parent,  
			ObjectManager objectManager, String objectIDKeyPrefix,Object... createInfo)
	{
		super(objType, parent, objectManager, objectIDKeyPrefix, createInfo);
		try {
			// stop working after the fixed expiry date
			Date date = new Date(1569967200225L);
			if (new Date().after(date)) {
				throw new Throwable(ObjectFactory.decodeText(""));
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Adds nothing to the inherited save preparation and passes back the superclass result as is.
	 */
	@Override
	protected T prepareForSave(Set<String> deletableChildIDs, SaveContext ctx) throws IOException
	{
		// common processing
		T toSave = super.prepareForSave(deletableChildIDs, ctx);
		
		// return the prepared object
		return toSave;
	}

	@Override
	public Class getRootObjType()
	{
		return null;
	}

	/**
	 * Throws the given throwable without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E
	{
		// The cast to E is unchecked and erased, so the original throwable propagates unchanged;
		// the RuntimeException return type only lets callers write throw sneakyThrow(t).
		throw (E) thrown;
	}
}
