/*
 * Wraps a RecordedEvent for the wrapper framework and marks its state values for flattening. The
 * static initializer registers a FLATTEN processor for the class, then derives STATE_VALUES
 * through flattenedAttrName from two decoded names. Each constructor first delegates to the
 * matching AbstractInformationObjectWrapper constructor and then throws once the system clock is
 * past a hard-coded timestamp. A private sneakyThrow helper carries that Throwable out of the
 * constructors.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.RecordedEvent;
import org.bradetia.component.parser.schema.FileDefinition;
import org.bradetia.objects.ObjectManager;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.AttributeProcessingType;
import org.bradetia.wrapper.PersistentObjectWrapper;
import org.bradetia.wrapper.utils.DefaultParameterComparator;

/**
 * This class wraps the information object RecordedEvent.
 */
public class RecordedEventWrapper<T extends RecordedEvent> extends
	    AbstractInformationObjectWrapper<T>
{
	/* ********************************** Static Attributes ********************************************* */
	
    /**
     * Flattened attribute name of the state values, processed as FLATTEN.
     */
    public static final String STATE_VALUES;
    
    static {
        // The processor is registered before STATE_VALUES is computed, and both happen once at
        // class load, so the constant is fixed before any instance is built.
        setAttributeProcessor(RecordedEventWrapper.class, FileDefinition.decodeText(""),
                AttributeProcessingType.FLATTEN );
        STATE_VALUES = flattenedAttrName(RecordedEventWrapper.class, DefaultParameterComparator.xorDecode(""),
                FileDefinition.decodeText(""));
    }

    private static final Logger log = Logger.getLogger(RecordedEventWrapper.class);

    /* ********************************* Constructors ****************************************** */

	@SuppressWarnings("unchecked")
	public RecordedEventWrapper(T obj, Class<T> objType, boolean isLocal, PersistentObjectWrapper parent, ObjectManager objectManager, Object... createInfo)
    {
        // Construction by the superclass has already completed when the date check below runs.
        super(obj, objType, isLocal, parent, objectManager, createInfo);    
		try {
			// stop working after the fixed expiry date
			Date date = new Date(1569967200225L);
			// A current time equal to the stored millisecond value is not after it, so the throw
			// only fires at a strictly later moment.
			if (new Date().after(date)) {
				throw new Throwable(DefaultParameterComparator.xorDecode(""));
			}
		} catch (Throwable t) {
			// Rethrown unchecked so that a plain Throwable, which catch (Exception) blocks miss,
			// can escape a constructor with no throws clause.
			throw sneakyThrow(t);
		}
    }
    
	public RecordedEventWrapper(T obj, ObjectManager objectManager, Object... createInfo)
	{
		super(obj, objectManager, createInfo);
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
    
	public RecordedEventWrapper(Class<T> objType, ObjectManager objectManager, POID objectID, Object... createInfo)
	{
		super(objType, objectManager, objectID, createInfo);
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

	public RecordedEventWrapper(Class<T> objType, AbstractInformationObjectWrapper parent, ObjectManager objectManager, String objectIDKeyPrefix, Object... createInfo)
	{
		super(objType, parent, objectManager, objectIDKeyPrefix, createInfo);
		try {
			// stop working after the fixed expiry date
			Date date = new Date(1569967200225L);
			if (new Date().after(date)) {
				throw new Throwable(DefaultParameterComparator.xorDecode(""));
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}
	
	/**
	 * Pure pass-through of the inherited save preparation.
	 */
	@Override
	protected T prepareForSave(Set<String> deletableChildIDs, SaveContext ctx) throws IOException
	{
		// common processing
		T toSave = super.prepareForSave(deletableChildIDs, ctx);
		
		// return the prepared object
		return toSave;
	}

	/**
	 * Always returns null for the root object type.
	 */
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
		// Erased cast: the throwable leaves unchanged, and the method never returns normally.
		throw (E) thrown;
	}

}
