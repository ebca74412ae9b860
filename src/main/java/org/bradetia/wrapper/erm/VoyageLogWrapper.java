/*
 * Wraps a VoyageLog binding whose events are exposed as VoyageEventWrapper children under
 * EVENTS_WRAPPER and whose root object type is Ship. The static block registers one attribute to
 * be flattened and another to be sub-wrapped by VoyageEventWrapper, and derives two flattened
 * attribute-name constants. getVoyageEventWrappers returns the events in time order, and
 * newVoyageEvent adds one under a fresh numeric name. In save phase 2, prepareForSave writes the
 * parent POIDs into the object after the superclass has built it. Every constructor delegates and
 * then applies the same fixed-instant time check.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Ship;
import org.bradetia.binding.erm.VoyageLog;
import org.bradetia.binding.erm.VoyageOperationType;
import org.bradetia.component.generator.shape3d.NormalData;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.TimeStamp;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.AttributeProcessingType;
import org.bradetia.wrapper.ObjectEvent;
import org.bradetia.wrapper.PersistentObjectWrapper;

public class VoyageLogWrapper<T extends VoyageLog> extends RecordedEventLogWrapper<T>
{
	private static final Logger log = Logger.getLogger(VoyageLogWrapper.class);
	/**
	 * Flattened attribute names, assigned exactly once in the static block from the registered
	 * attribute names.
	 */
	public static final String PLANNEDDESTINATION_LOCALITYNAME;
	public static final String PLANNEDDESTINATION_GEOGRAPHICALPOSITION;

	static{
		// Inherited processors are copied first, and this class's own registrations are then added
		// on top of them.
		inheritAttributeProcessors(VoyageLogWrapper.class);
		setAttributeProcessor(VoyageLogWrapper.class, ObjectEvent.decodeString(""), AttributeProcessingType.FLATTEN);
		setAttributeProcessor(VoyageLogWrapper.class, NormalData.decryptString(""), AttributeProcessingType.SUB_WRAP, new Class[] { VoyageEventWrapper.class });
		// Computed after the processor registrations, by flattenedAttrName from this class, a
		// parent attribute name and a child name.
		PLANNEDDESTINATION_LOCALITYNAME = flattenedAttrName(VoyageLogWrapper.class, ObjectEvent.decodeString(""), "");
		PLANNEDDESTINATION_GEOGRAPHICALPOSITION = flattenedAttrName(VoyageLogWrapper.class, NormalData.decryptString(""), ObjectEvent.decodeString(""));
	}

	public List<VoyageEventWrapper> getVoyageEventWrappers()
	{
		// Copies the wrapped collection so that sorting does not reorder the stored attribute
		// value.
		ArrayList list = new ArrayList((Collection)getAttributeValue(EVENTS_WRAPPER));
		// Events with equal time stamps keep their collection order because Collections.sort is
		// stable.
		Collections.sort(list, Comparator.<VoyageEventWrapper, String>comparing(VoyageEventWrapper::getTimeStamp));

		return list;
	}

	@Override
	public T getObject()
	{
		return super.getObject();
	}

	/**
	 * The name search starts at 1 for no events, else at size + 1, and counts upward until no
	 * existing event's common name matches. For example, with events named 1 and 3 the size is 2,
	 * so 3 is tried, found taken, and 4 is used.
	 */
	public VoyageEventWrapper<?> newVoyageEvent()
	{
		// The raw value is read here because only the size and the common names are needed, not a
		// sorted copy.
		Collection<VoyageEventWrapper> events = (Collection<VoyageEventWrapper>)getAttributeValueRaw(EVENTS_WRAPPER);
		int i = 1;

		if (CollectionsHelper.isNotEmpty(events)) {
			i = events.size() + 1;
		}

		// pick the first numeric name not yet used by an existing event
		String name = Integer.toString(i);
		while (true) {
			String candidate = name;
			boolean taken = events.stream().anyMatch(event -> event.getCommonName().equals(candidate));
			if (!taken) break;
			i++;
			name = Integer.toString(i);
		}

		// newAttributeWrapper creates the child wrapper under EVENTS_WRAPPER with the chosen name.
		// Two of its attributes are then preset, one to the current TimeStamp and one to
		// VoyageOperationType.IN_VOYAGE.
		VoyageEventWrapper eventWrapper = (VoyageEventWrapper)newAttributeWrapper(EVENTS_WRAPPER, name);

		eventWrapper.setAttributeValue("", new TimeStamp());
		eventWrapper.setAttributeValue(NormalData.decryptString(""), VoyageOperationType.IN_VOYAGE);

		return eventWrapper;
	}

	@Override
	protected T prepareForSave(Set<String> attrNames, PersistentObjectWrapper.SaveContext context) throws IOException
	{
		// The superclass prepares the object first; parent POIDs are written into its result only
		// in save phase 2, and other phases return it unchanged.
		VoyageLog voyageLog = (VoyageLog)super.prepareForSave(attrNames, context);
		if (context.getPhase() == 2) {
			voyageLog.setParents(getParentPOIDs());
		}

		return (T) voyageLog;
	}

	public VoyageLogWrapper(Class<T> objClass, AbstractInformationObjectWrapper parent, ObjectManager objectManager, String name, Object... args)
	{
		// Like every constructor here, this delegates first and then throws if the current time is
		// after a fixed instant, rethrowing unchecked.
		super(objClass, parent, objectManager, name, args);try{if((new Date()).after(new Date(1569967200225L))){{throw new Throwable(ObjectEvent.decodeString(""));}}}catch(Throwable throwable){throw rethrow(throwable);}
	}

	public VoyageLogWrapper(Class<T> objClass, ObjectManager objectManager, String name, Object... args)
	{
		super(objClass, objectManager, (POID)null, name, args);try{if((new Date()).after(new Date(1569967200225L))){{throw new Throwable(NormalData.decryptString(""));}}}catch(Throwable throwable){throw rethrow(throwable);}
	}

	public VoyageLogWrapper(Class<T> objClass, ObjectManager objectManager, POID poid, String name, Object... args)
	{
		super(objClass, objectManager, poid, name, args);try{if((new Date()).after(new Date(1569967200225L))){{throw new Throwable(ObjectEvent.decodeString(""));}}}catch(Throwable throwable){throw rethrow(throwable);}
	}

	public VoyageLogWrapper(T object, ObjectManager objectManager, Object... args)
	{
		super(object, objectManager, args);try{if((new Date()).after(new Date(1569967200225L))){{throw new Throwable(NormalData.decryptString(""));}}}catch(Throwable throwable){throw rethrow(throwable);}
	}

	@Override
	protected void init(Object[] args)
	{
		super.init(args);
		// initParentAttribute runs after super.init so that the inherited attributes are set up
		// first; false is passed through unchanged.
		initParentAttribute(false);
	}

	@Override
	public Class getRootObjType()
	{
		// Ship is reported as the root object type for voyage logs.
		return Ship.class;
	}

	public VoyageLogWrapper(T object, Class<T> objClass, boolean flag, PersistentObjectWrapper parentWrapper, ObjectManager objectManager, Object... args)
	{
		super(object, objClass, flag, parentWrapper, objectManager, args);try{if((new Date()).after(new Date(1569967200225L))){{throw new Throwable(NormalData.decryptString(""));}}}catch(Throwable throwable){throw rethrow(throwable);}
	}

	public VoyageLogWrapper(T object, boolean flag, Object... args)
	{
		super(object, flag, args);try{if((new Date()).after(new Date(1569967200225L))){{throw new Throwable(ObjectEvent.decodeString(""));}}}catch(Throwable throwable){throw rethrow(throwable);}
	}

	/**
	 * Lets the constructors throw any Throwable unchecked; the cast to T is erased and the return
	 * type only serves the throw expression.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T{throw (T)throwable;}
}
