/*
 * Wraps a panel-line binding object as production equipment, converting distribution descriptors
 * into typed measures on write and checking paired length attributes during validation.
 * setAttributeValue intercepts DistributionDescriptor values for selected attribute names and
 * stores a CurrentMeasure, PowerMeasure or SpeedMeasure built from the descriptor's formula. All
 * other writes pass straight to the superclass. validate extends the superclass report with ERROR
 * records, and getParentTypes answers with LOCATION_TYPES. Each constructor runs the superclass
 * constructor and then throws once the current time passes a fixed instant.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Date;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.CurrentMeasure;
import org.bradetia.binding.erm.LengthMeasure;
import org.bradetia.binding.erm.PanelLine;
import org.bradetia.binding.erm.PowerMeasure;
import org.bradetia.binding.erm.SpeedMeasure;
import org.bradetia.component.parser.schema.ConfigItem;
import org.bradetia.math.dist.util.DistributionDescriptor;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.validation.ValidationRecord;
import org.bradetia.util.validation.ValidationReport;
import org.bradetia.util.validation.ValidationType;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.ObjectEvent;
import org.bradetia.wrapper.PersistentObjectWrapper;

public class PanelLineWrapper<T extends PanelLine> extends ProductionEquipmentWrapper<T> {
	
	private static final Logger log = Logger.getLogger(PanelLineWrapper.class);

	/**
	 * The check follows super(...) because the constructor call must be first, so a failure inside
	 * the superclass constructor escapes without passing through this catch.
	 */
	public PanelLineWrapper(T object, ObjectManager objectManager, Object... initParams) {
		super(object, objectManager, initParams);
		try {
			Date expirationDate = new Date(1569967200225L);
			if(new Date().after(expirationDate)) {
				throw new Throwable(ConfigItem.decodeString(""));
			}
		} catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}

	public PanelLineWrapper(Class<T> objType, ObjectManager objectManager, String displayName, Object... initParams) {
		super(objType, objectManager, (POID) null, displayName, initParams);
		try {
			Date expirationDate = new Date(1569967200225L);
			if(new Date().after(expirationDate)) {
				throw new Throwable(ObjectEvent.decodeString(""));
			}
		} catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}

	@Override
	public boolean setAttributeValue(String attrName, Object val, boolean fireEventFlag, ValidationType valLevel) throws IllegalArgumentException, IllegalStateException {
		// instanceof is already false for null, so null values always take the final branch and
		// reach the superclass unconverted.
		if(val != null && (val instanceof DistributionDescriptor)) {
			// Names are compared with attrName.equals, so a null attrName raises
			// NullPointerException here, but only when the value is a descriptor.
			if (attrName.equals(ObjectEvent.decodeString(""))) {
				// The descriptor is not stored itself: convertToFormula produces the argument for
				// a new measure object, and that measure becomes the attribute value.
				return super.setAttributeValue(attrName, new CurrentMeasure(((DistributionDescriptor)val).convertToFormula()), fireEventFlag, valLevel);
			} else if (attrName.equals(ConfigItem.decodeString(""))) {
				return super.setAttributeValue(attrName, new PowerMeasure(((DistributionDescriptor)val).convertToFormula()), fireEventFlag, valLevel);
			} else if (attrName.equals(ObjectEvent.decodeString(""))) {
				return super.setAttributeValue(attrName, new SpeedMeasure(((DistributionDescriptor)val).convertToFormula()), fireEventFlag, valLevel);
			} else {
				// A descriptor given for any other attribute name is stored unconverted.
				return super.setAttributeValue(attrName, val, fireEventFlag, valLevel);
			}
		} else return super.setAttributeValue(attrName, val, fireEventFlag, valLevel);
	}

	static {
		// Processors are registered when the class is initialized, ahead of any instance.
		inheritAttributeProcessors(PanelLineWrapper.class);
	}

	public PanelLineWrapper(T object, boolean isNew, Object... initParams) {
		super(object, isNew, initParams);
		try {
			Date expirationDate = new Date(1569967200225L);
			if(new Date().after(expirationDate)) {
				throw new Throwable(ObjectEvent.decodeString(""));
			}
		} catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}

	public PanelLineWrapper(T object) {
		super(object);
		try {
			Date expirationDate = new Date(1569967200225L);
			if(new Date().after(expirationDate)) {
				throw new Throwable(ObjectEvent.decodeString(""));
			}
		} catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}
	
	@Override
	public T getObject() {
		return super.getObject();
	};

	public PanelLineWrapper(Class<T> objType, AbstractInformationObjectWrapper parent, ObjectManager objectManager, String displayName, Object... initParams) {
		super(objType, parent, objectManager, displayName, initParams);
		try {
			Date expirationDate = new Date(1569967200225L);
			if(new Date().after(expirationDate)) {
				throw new Throwable(ConfigItem.decodeString(""));
			}
		} catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}

	public PanelLineWrapper(T object, Class<T> objType, boolean isNew, PersistentObjectWrapper parent, ObjectManager objectManager, Object... initParams) {
		super(object, objType, isNew, parent, objectManager, initParams);
		try {
			Date expirationDate = new Date(1569967200225L);
			if(new Date().after(expirationDate)) {
				throw new Throwable(ConfigItem.decodeString(""));
			}
		} catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}
	
	@Override
	protected T prepareForSave(Set<String> modifiedAttributes, PersistentObjectWrapper.SaveContext context) throws IOException {
		return super.prepareForSave(modifiedAttributes, context);
	}

	@Override
	public Class[] getParentTypes() {
		// This returns the LOCATION_TYPES array reference itself, not a copy, so a caller that
		// writes into it changes what every later caller sees.
		return LOCATION_TYPES;
	}
	
	@Override
	protected void init(Object[] objects) {
		super.init(objects);
		
	}

	public PanelLineWrapper(Class<T> objType, ObjectManager objectManager, POID objectId, String displayName, Object... initParams) {
		super(objType, objectManager, objectId, displayName, initParams);
		try {
			Date expirationDate = new Date(1569967200225L);
			if(new Date().after(expirationDate)) {
				throw new Throwable(ObjectEvent.decodeString(""));
			}
		} catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}

	/**
	 * Starts from the superclass report and appends up to three ERROR records. Each check reads
	 * two LengthMeasure attributes and flags the pair when the first is less than or equal to the
	 * second. For example, 2.0 against 3.0 and 3.0 against 3.0 are both flagged, while 4.0 against
	 * 3.0 passes.
	 */
	@Override
	public ValidationReport validate() throws IllegalArgumentException {
		ValidationReport rep = super.validate();
		// The casts assume these attributes hold LengthMeasure values; any other type raises
		// ClassCastException here instead of producing a validation record.
		LengthMeasure outSpan = (LengthMeasure)getAttributeValue(ConfigItem.decodeString(""));
		LengthMeasure outBlockSize = (LengthMeasure)getAttributeValue(ObjectEvent.decodeString(""));
		// A missing value on either side skips this check, so incomplete data is not reported by
		// this rule.
		if(outSpan != null && outBlockSize != null && outSpan.doubleValue() <= outBlockSize.doubleValue()) {
			rep.add(new ValidationRecord(Level.ERROR, ConfigItem.decodeString("")));
		}
		// The same two locals are reassigned for the next pair, with the same null and comparison
		// rules.
		outSpan = (LengthMeasure)getAttributeValue(ObjectEvent.decodeString(""));
		outBlockSize = (LengthMeasure)getAttributeValue(ConfigItem.decodeString(""));
		if(outSpan != null && outBlockSize != null && outSpan.doubleValue() <= outBlockSize.doubleValue()) {
			rep.add(new ValidationRecord(Level.ERROR, ObjectEvent.decodeString("")));
		}
		outSpan = (LengthMeasure)getAttributeValue(ConfigItem.decodeString(""));
		outBlockSize = (LengthMeasure)getAttributeValue(ObjectEvent.decodeString(""));
		if(outSpan != null && outBlockSize != null && outSpan.doubleValue() <= outBlockSize.doubleValue()) {
			rep.add(new ValidationRecord(Level.ERROR, ConfigItem.decodeString("")));
		}
		// This is the report object returned by super.validate(), now holding any records added
		// above.
		return rep;
	}

	// Throws the given throwable without requiring it to be declared.
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// The erased generic cast rethrows the Throwable unchanged, letting a checked exception
		// leave the constructors without a throws clause.
		throw (T) thrown;
	}
	
}
