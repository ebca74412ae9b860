/*
 * Wraps a Transporter binding object so that one speed attribute can hold either a plain value or
 * a DistributionDescriptor, while two companion speed attributes hold that distribution's bounds.
 * setAttributeValue splits an incoming descriptor into a formula SpeedMeasure plus min and max
 * SpeedMeasures. init calls deriveDistribution and prepareForSave calls splitDistribution, both
 * with the same three attribute names. Every constructor delegates to the superclass and then
 * throws if the current time is past a fixed instant.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.SpeedMeasure;
import org.bradetia.binding.erm.Transporter;
import org.bradetia.component.parser.schema.ConfigItem;
import org.bradetia.component.parser.schema.MessageDefinition;
import org.bradetia.math.dist.util.DistributionDescriptor;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.validation.ValidationType;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.PersistentObjectWrapper;

/**
 * Generic in T so that wrappers for more specific transporter bindings keep typed access through
 * getObject.
 */
public class TransporterWrapper<T extends Transporter> extends TransportationEquipmentWrapper<T>
{
	private static final Logger log = Logger.getLogger(TransporterWrapper.class);

	static{
		// Copies the attribute processors registered for the superclasses onto this class; being
		// in the static initializer, it runs before any instance is built.
		inheritAttributeProcessors(TransporterWrapper.class);
	}

	@Override
	public T getObject()
	{
		return super.getObject();
	}

	@Override
	public boolean setAttributeValue(String attrName, Object value, boolean flag, ValidationType validationType) throws IllegalArgumentException, IllegalStateException
	{
		// Only the one distribution-capable attribute gets special handling; any other name falls
		// through to the plain superclass set at the end.
		if (ConfigItem.decodeString("").equals(attrName)) {
			// A non-null DistributionDescriptor is stored as a SpeedMeasure built from its
			// formula, and its bounds go to the two companion attributes; a null bound clears that
			// companion instead. For example, min 2.0 and max null store a 2.0 SpeedMeasure in the
			// first companion and null in the second.
			if (value != null) if ((value instanceof DistributionDescriptor)) {
				Double min = ((DistributionDescriptor)value).getMin();
				Double max = ((DistributionDescriptor)value).getMax();
				boolean result = super.setAttributeValue(attrName, new SpeedMeasure(((DistributionDescriptor)value).convertToFormula()), flag, validationType);
				super.setAttributeValue(MessageDefinition.decodeText((Object) ""), min == null ? null : new SpeedMeasure(min.doubleValue()), flag, validationType);
				super.setAttributeValue(ConfigItem.decodeString(""), max == null ? null : new SpeedMeasure(max.doubleValue()), flag, validationType);
				// Only the result of setting the main attribute is returned; the outcomes of the
				// two companion sets are discarded.
				return result;
			}
			// A null or non-distribution value is stored as given, and both companions are cleared
			// so no bounds from an earlier distribution are left behind.
			boolean result = super.setAttributeValue(attrName, value, flag, validationType);
			super.setAttributeValue(MessageDefinition.decodeText((Object) ""), null, flag, validationType);
			super.setAttributeValue(ConfigItem.decodeString(""), null, flag, validationType);
			return result;
		}
		boolean result = super.setAttributeValue(attrName, value, flag, validationType);
		return result;
	}

	/**
	 * Passes a null POID to the superclass, unlike the constructor that takes one explicitly.
	 */
	public TransporterWrapper(Class<T> objClass, ObjectManager objectManager, String name, Object... args)
	{
		// Like every constructor here, this finishes superclass construction first and then throws
		// if the current time is after a fixed instant, passing the Throwable through rethrow so
		// it escapes without a throws clause.
		super(objClass, objectManager, (POID)null, name, args);try{if((new Date()).after(new Date(1569967200225L))){{throw new Throwable(MessageDefinition.decodeText((Object) ""));}}}catch(Throwable throwable){throw rethrow(throwable);}
	}

	public TransporterWrapper(T object, boolean flag, Object... args)
	{
		super(object, flag, args);try{if((new Date()).after(new Date(1569967200225L))){{throw new Throwable(ConfigItem.decodeString(""));}}}catch(Throwable throwable){throw rethrow(throwable);}
	}

	@Override
	protected void init(Object[] args)
	{
		// super.init runs first, then deriveDistribution is called with SpeedMeasure and the same
		// three attribute names that prepareForSave hands to splitDistribution; the false argument
		// is passed through unchanged.
		Class measureClass = SpeedMeasure.class;
		super.init(args);
		deriveDistribution(measureClass, MessageDefinition.decodeText((Object) ""), ConfigItem.decodeString(""), MessageDefinition.decodeText((Object) ""), false);
	}

	public TransporterWrapper(T object)
	{
		super(object);try{if((new Date()).after(new Date(1569967200225L))){{throw new Throwable(ConfigItem.decodeString(""));}}}catch(Throwable throwable){throw rethrow(throwable);}
	}

	@Override
	protected T prepareForSave(Set<String> attrNames, PersistentObjectWrapper.SaveContext context) throws IOException
	{
		// Splitting happens only in save phase 2, and before the superclass prepares the object;
		// in any other phase the call goes straight to the superclass.
		if (context.getPhase() == 2) {
			splitDistribution(SpeedMeasure.class, MessageDefinition.decodeText((Object) ""), ConfigItem.decodeString(""), MessageDefinition.decodeText((Object) ""));
		}
		return super.prepareForSave(attrNames, context);
	}

	public TransporterWrapper(T object, ObjectManager objectManager, Object... args)
	{
		super(object, objectManager, args);try{if((new Date()).after(new Date(1569967200225L))){{throw new Throwable(ConfigItem.decodeString(""));}}}catch(Throwable throwable){throw rethrow(throwable);}
	}

	public TransporterWrapper(T object, Class<T> objClass, boolean flag, PersistentObjectWrapper parentWrapper, ObjectManager objectManager, Object... args)
	{
		super(object, objClass, flag, parentWrapper, objectManager, args);try{if((new Date()).after(new Date(1569967200225L))){{throw new Throwable(MessageDefinition.decodeText((Object) ""));}}}catch(Throwable throwable){throw rethrow(throwable);}
	}

	public TransporterWrapper(Class<T> objClass, AbstractInformationObjectWrapper parent, ObjectManager objectManager, String name, Object... args)
	{
		super(objClass, parent, objectManager, name, args);try{if((new Date()).after(new Date(1569967200225L))){{throw new Throwable(ConfigItem.decodeString(""));}}}catch(Throwable throwable){throw rethrow(throwable);}
	}

	public TransporterWrapper(Class<T> objClass, ObjectManager objectManager, POID poid, String name, Object... args)
	{
		super(objClass, objectManager, poid, name, args);try{if((new Date()).after(new Date(1569967200225L))){{throw new Throwable(MessageDefinition.decodeText((Object) ""));}}}catch(Throwable throwable){throw rethrow(throwable);}
	}

	/**
	 * The cast to T is erased, so any Throwable, checked or not, propagates without being
	 * declared; the RuntimeException return type only lets callers write throw rethrow(...) so the
	 * compiler sees that branch end.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T{throw (T)throwable;}

}
