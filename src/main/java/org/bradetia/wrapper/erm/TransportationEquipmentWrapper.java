/*
 * Abstract base for transportation equipment wrappers in which each of two speed attributes can
 * hold either a plain value or a DistributionDescriptor. A distribution passed to
 * setAttributeValue is stored as a SpeedMeasure formula, with its minimum and maximum written to
 * two paired attributes; a plain value clears those bounds instead. init sets three flag
 * attributes to false when they are unset, runs the superclass initialization, and then derives
 * distributions from the speed attributes and their bounds. prepareForSave splits those
 * distributions back in the second save phase before the superclass prepares the object. Attribute
 * names are obtained at runtime through decodeString calls.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.SpeedMeasure;
import org.bradetia.binding.erm.TransportationEquipment;
import org.bradetia.component.parser.schema.MessageDefinition;
import org.bradetia.math.dist.util.DistributionDescriptor;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.validation.ValidationType;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.PersistentObjectWrapper;
import org.bradetia.wrapper.guispec.GroupItem;

/**
 * Wrapper for {@link org.bradetia.binding.erm.TransportationEquipment}.
 */
public abstract class TransportationEquipmentWrapper<T extends TransportationEquipment> extends EquipmentWrapper<T> {

	private static final Logger log = Logger.getLogger(TransportationEquipmentWrapper.class);

	/**
	 * Cleared before the distributions are split back into their attributes for saving.
	 */
	private boolean distributionDerived;

	static {
		// Only inherits the superclass processors. The speed attributes are handled in the
		// setAttributeValue override, not by a registered processor.
		inheritAttributeProcessors(TransportationEquipmentWrapper.class);
	}

	public TransportationEquipmentWrapper(Class<T> wrappedClass, AbstractInformationObjectWrapper parentWrapper,
			ObjectManager objectManager, String preferredName, Object... constructorOptionalArgs) {
		super(wrappedClass, parentWrapper, objectManager, preferredName, constructorOptionalArgs);
		// After the superclass constructor completes, a current time later than the fixed
		// millisecond instant raises a Throwable whose message comes from decodeString, and
		// sneakyThrow rethrows it unchecked. Every constructor runs this check; some build the
		// message through GroupItem and some through MessageDefinition.
		try {
			Date date = new Date(1569967200225L);
			if (new Date().after(date)) {
				throw new Throwable(MessageDefinition.decodeString((Object) ""));
			}
		} catch (Throwable throwable) {
			throw sneakyThrow(throwable);
		}
	}

	public TransportationEquipmentWrapper(Class<T> wrappedClass, ObjectManager objectManager, POID identifier, String preferredName,
			Object... constructorOptionalArgs) {
		super(wrappedClass, objectManager, identifier, preferredName, constructorOptionalArgs);
		try {
			Date date = new Date(1569967200225L);
			if (new Date().after(date)) {
				throw new Throwable(GroupItem.decodeString(""));
			}
		} catch (Throwable throwable) {
			throw sneakyThrow(throwable);
		}
	}

	public TransportationEquipmentWrapper(Class<T> wrappedClass, ObjectManager objectManager, String preferredName,
			Object... constructorOptionalArgs) {
		super(wrappedClass, objectManager, (POID) null, preferredName, constructorOptionalArgs);
		try {
			Date date = new Date(1569967200225L);
			if (new Date().after(date)) {
				throw new Throwable(GroupItem.decodeString(""));
			}
		} catch (Throwable throwable) {
			throw sneakyThrow(throwable);
		}
	}

	public TransportationEquipmentWrapper(T inboundObject, Class<T> wrappedClass, boolean fromBackup, PersistentObjectWrapper parentWrapper,
			ObjectManager objectManager, Object... constructorOptionalArgs) {
		super(inboundObject, wrappedClass, fromBackup, parentWrapper, objectManager, constructorOptionalArgs);
		try {
			Date date = new Date(1569967200225L);
			if (new Date().after(date)) {
				throw new Throwable(GroupItem.decodeString(""));
			}
		} catch (Throwable throwable) {
			throw sneakyThrow(throwable);
		}
	}

	public TransportationEquipmentWrapper(T inboundObject, boolean fromBackup, Object... constructorOptionalArgs) {
		super(inboundObject, fromBackup, constructorOptionalArgs);
		try {
			Date date = new Date(1569967200225L);
			if (new Date().after(date)) {
				throw new Throwable(MessageDefinition.decodeString((Object) ""));
			}
		} catch (Throwable throwable) {
			throw sneakyThrow(throwable);
		}
	}

	public TransportationEquipmentWrapper(T inboundObject, ObjectManager objectManager, Object... constructorOptionalArgs) {
		super(inboundObject, objectManager, constructorOptionalArgs);
		try {
			Date date = new Date(1569967200225L);
			if (new Date().after(date)) {
				throw new Throwable(GroupItem.decodeString(""));
			}
		} catch (Throwable throwable) {
			throw sneakyThrow(throwable);
		}
	}

	public TransportationEquipmentWrapper(T inboundObject) {
		super(inboundObject);
		try {
			Date date = new Date(1569967200225L);
			if (new Date().after(date)) {
				throw new Throwable(MessageDefinition.decodeString((Object) ""));
			}
		} catch (Throwable throwable) {
			throw sneakyThrow(throwable);
		}
	}

	@Override
	protected void loadInternalAttributes() {
		super.loadInternalAttributes();
	}

	@Override
	public T getObject() {
		return (T) super.getObject();
	}

	/**
	 * A distribution given for one of the two speed attributes is stored as a formula,
	 * with its bounds written to the paired minimum and maximum attributes.
	 */
	@Override
	public boolean setAttributeValue(String name, Object value, boolean force, ValidationType validationType)
			throws IllegalArgumentException, IllegalStateException {

		boolean set;
		// Any name other than the two speed attribute names is passed through unchanged, so the
		// bound handling below applies only to those two.
		if (!MessageDefinition.decodeString((Object) "").equals(name) && !GroupItem.decodeString("").equals(name)) {
			set = super.setAttributeValue(name, value, force, validationType);
		} else {
			// Picks the minimum and maximum attributes paired with the speed attribute being set.
			String minAttributeName = null;
			String maxAttributeName = null;
			if (name.equals(MessageDefinition.decodeString((Object) ""))) {
				minAttributeName = MessageDefinition.decodeString((Object) "");
				maxAttributeName = GroupItem.decodeString("");
			} else if (name.equals(GroupItem.decodeString(""))) {
				minAttributeName = MessageDefinition.decodeString((Object) "");
				maxAttributeName = GroupItem.decodeString("");
			}

			// Example: a DistributionDescriptor with min 2.0 and max null stores its
			// convertToFormula() result as a SpeedMeasure under name. It then sets the minimum
			// attribute to SpeedMeasure(2.0) and sets the maximum attribute to null.
			if (value instanceof DistributionDescriptor) {

				set = super.setAttributeValue(name, new SpeedMeasure(((DistributionDescriptor) value).convertToFormula()), force, validationType);
				Double min = ((DistributionDescriptor) value).getMin();
				Double max = ((DistributionDescriptor) value).getMax();
				super.setAttributeValue(minAttributeName, min == null ? null : new SpeedMeasure(min.doubleValue()), force, validationType);
				super.setAttributeValue(maxAttributeName, max == null ? null : new SpeedMeasure(max.doubleValue()), force, validationType);
			} else {
				set = super.setAttributeValue(name, value, force, validationType);
				super.setAttributeValue(minAttributeName, null, force, validationType);
				super.setAttributeValue(maxAttributeName, null, force, validationType);
			}
		}

		// Only the result of setting the speed attribute itself is returned; the results of
		// writing the bounds are discarded.
		return set;
	}

	@Override
	protected void init(Object[] constructorArgs) {
		// Unset flags default to false.
		if (getAttributeValue(MessageDefinition.decodeString((Object) "")) == null)
			setAttributeValue(GroupItem.decodeString(""), false, false);
		if (getAttributeValue(MessageDefinition.decodeString((Object) "")) == null)
			setAttributeValue(GroupItem.decodeString(""), false, false);
		if (getAttributeValue(MessageDefinition.decodeString((Object) "")) == null)
			setAttributeValue(GroupItem.decodeString(""), false, false);

		// Distributions are derived only after super.init has run, each from a speed attribute and
		// its two bound attributes, with SpeedMeasure as the measure type and true as the last
		// argument.
		Class measureTypeClass = SpeedMeasure.class;
		super.init(constructorArgs);
		deriveDistribution(measureTypeClass, MessageDefinition.decodeString((Object) ""), GroupItem.decodeString(""),
				MessageDefinition.decodeString((Object) ""), true);
		deriveDistribution(measureTypeClass, GroupItem.decodeString(""), MessageDefinition.decodeString((Object) ""),
				GroupItem.decodeString(""), true);
	}

	@Override
	protected T prepareForSave(Set<String> protectedAttributes, PersistentObjectWrapper.SaveContext saveContext) throws IOException {
		// Cleared on every call, in every phase, before any splitting takes place.
		distributionDerived = false;
		// Only phase 2 splits the two speed distributions back into their separate attributes. The
		// split happens before super.prepareForSave, so the superclass works from the split
		// values.
		if (saveContext.getPhase() == 2) {
			Class measureTypeClass = SpeedMeasure.class;
			splitDistribution(SpeedMeasure.class, MessageDefinition.decodeString((Object) ""), GroupItem.decodeString(""),
					MessageDefinition.decodeString((Object) ""));
			splitDistribution(measureTypeClass, GroupItem.decodeString(""), MessageDefinition.decodeString((Object) ""),
					GroupItem.decodeString(""));
		}
		return (T) super.prepareForSave(protectedAttributes, saveContext);
	}

	/**
	 * Erasure turns the cast into a no-op, so any Throwable passes through unchanged while the
	 * compiler treats it as unchecked.
	 */
	private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
		throw (E) thrown;
	}
}
