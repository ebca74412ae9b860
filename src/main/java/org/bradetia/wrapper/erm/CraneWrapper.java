/*
 * Wraps a Crane binding object as transportation equipment. Like the other equipment wrappers,
 * every constructor forwards to its superclass and then throws once a fixed expiry instant has
 * passed. It adds three behaviours of its own. validate adds an error record when the common name
 * is missing. init derives a distribution over SpeedMeasure after the superclass has initialised.
 * setAttributeValue intercepts one attribute name, stores a DistributionDescriptor as a
 * SpeedMeasure formula and mirrors its bounds into two further attributes. The attribute names and
 * messages are all produced at run time by EntityBase.decodeString or
 * DefaultParameterComparator.xorDecode.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Date;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Crane;
import org.bradetia.binding.erm.SpeedMeasure;
import org.bradetia.component.planning.EntityBase;
import org.bradetia.math.dist.util.DistributionDescriptor;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.StringHelper;
import org.bradetia.util.validation.ValidationRecord;
import org.bradetia.util.validation.ValidationReport;
import org.bradetia.util.validation.ValidationType;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.PersistentObjectWrapper;
import org.bradetia.wrapper.utils.DefaultParameterComparator;

public class CraneWrapper<T extends Crane> extends TransportationEquipmentWrapper<T> {

	private static final Logger log = Logger.getLogger(CraneWrapper.class);

	static {
		// Executes at class load, ahead of any constructor, with this wrapper class as the
		// argument.
		inheritAttributeProcessors(CraneWrapper.class);
	}
	
	public CraneWrapper(Class<T> wrapperClass, ObjectManager objMan, POID id, String wrapperFileName, Object... parameters) {
		super(wrapperClass, objMan, id, wrapperFileName, parameters);
		
		//LICENSE CHECK --------------------------
        try {
			Date expDate = new Date(1569967200225L);
			if(new Date().after(expDate)) {
				// The message text is produced by EntityBase.decodeString, which is only evaluated
				// when the expiry branch is taken.
				throw new Throwable(EntityBase.decodeString(""));
			}
		} catch (Throwable e) {
			// rethrow rethrows the caught Throwable unchanged, so its type and message reach the
			// caller of the constructor.
			throw rethrow(e);
		}
	}

	@Override
	public T getObject() {
		return super.getObject();
	}
	
	public CraneWrapper(T object, boolean fileLoaded, Object... parameters) {
		super(object, fileLoaded, parameters);
		
		//LICENSE CHECK --------------------------
        try {
			Date expDate = new Date(1569967200225L);
			if(new Date().after(expDate)) {
				throw new Throwable(EntityBase.decodeString(""));
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}
	
	@Override
	protected T prepareForSave(Set<String> attributeList, SaveContext ctx) throws IOException {
		return super.prepareForSave(attributeList, ctx);
	}
	
	public CraneWrapper(T object, ObjectManager objMan, Object... parameters) {
		super(object, objMan, parameters);
		
		//LICENSE CHECK --------------------------
        try {
			Date expDate = new Date(1569967200225L);
			if(new Date().after(expDate)) {
				throw new Throwable(DefaultParameterComparator.xorDecode(""));
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	@Override
	public ValidationReport validate() throws IllegalArgumentException {
		ValidationReport result = super.validate();
		
		// The superclass report is kept with all its records, and one ERROR record is appended
		// when the common name is null or has length zero.
		if(StringHelper.isNullOrEmpty(getCommonName()))
			result.add(new ValidationRecord(Level.ERROR, EntityBase.decodeString("")));
		
		return result;
	}
	
	
	public CraneWrapper(T object, Class<T> binding, boolean load, PersistentObjectWrapper parent, ObjectManager objMan, Object... parameters) {
		super(object, binding, load, parent, objMan, parameters);
		
		
		//LICENSE CHECK --------------------------
        try {
			Date expDate = new Date(1569967200225L);
			if(new Date().after(expDate)) {
				throw new Throwable(DefaultParameterComparator.xorDecode(""));
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	public CraneWrapper(Class<T> wrapperClass, ObjectManager objMan, String wrapperFileName, Object... parameters) {
		super(wrapperClass, objMan, (POID)null, wrapperFileName, parameters);
		
		//LICENSE CHECK --------------------------
        try {
			Date expDate = new Date(1569967200225L);
			if(new Date().after(expDate)) {
				throw new Throwable(DefaultParameterComparator.xorDecode(""));
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}
	
	@Override
	protected void init(Object[] parameters) {
		// The raw SpeedMeasure class is captured before super.init and passed as the type argument
		// for the derived distribution.
		Class speedClass = SpeedMeasure.class;
		super.init(parameters);
		
		// Placed after super.init(parameters), so it acts on whatever state the superclass
		// initialisation has already set up.
		deriveDistribution(speedClass, EntityBase.decodeString(""), 
					DefaultParameterComparator.xorDecode(""),
					EntityBase.decodeString(""), false);
	}

	
	@Override
	public boolean setAttributeValue(String wrapperAttributeName, Object newValue, boolean validate,
			ValidationType type) throws IllegalArgumentException, IllegalStateException {
		
		// Only this single attribute name gets the special handling, and every other name goes
		// straight to the superclass call at the end.
		if(DefaultParameterComparator.xorDecode("").equals(wrapperAttributeName)) {
			
			
			if(newValue != null && newValue instanceof DistributionDescriptor) {
				// The descriptor is converted with convertToFormula and wrapped in a SpeedMeasure.
				// Only this call's boolean result is returned, and the results of the two bound
				// writes that follow are discarded.
				boolean res = super.setAttributeValue(wrapperAttributeName, new SpeedMeasure( ((DistributionDescriptor)newValue).convertToFormula() ), validate, type);
				
				// The bounds are nullable Doubles, and each one is written on its own. For
				// example, a descriptor with min 0.5 and max null stores SpeedMeasure(0.5) in the
				// first bound attribute and null in the second.
				Double min = ((DistributionDescriptor) newValue).getMin();
				Double max = ((DistributionDescriptor) newValue).getMax();
				
				super.setAttributeValue(EntityBase.decodeString(""), min == null ? null : new SpeedMeasure(min), validate, type);
				super.setAttributeValue(DefaultParameterComparator.xorDecode(""), max == null ? null : new SpeedMeasure(max), validate, type);
				
				return res;
			} else {
				// A value that is not a DistributionDescriptor, including null, is stored
				// unchanged. Both bound attributes are then cleared so that bounds left by an
				// earlier descriptor do not survive.
				boolean res = super.setAttributeValue(wrapperAttributeName, newValue, validate, type);
				super.setAttributeValue(EntityBase.decodeString(""), null, validate, type);
				super.setAttributeValue(DefaultParameterComparator.xorDecode(""), null, validate, type);
				
				return res;
			}
			
			
		} else {
			return super.setAttributeValue(wrapperAttributeName, newValue, validate, type);
		}
		
		
	}
	
	public CraneWrapper(Class<T> wrapperClass, AbstractInformationObjectWrapper parent, ObjectManager objMan, String childClassName, Object... parameters) {
		super(wrapperClass, parent, objMan, childClassName, parameters);
		
		//LICENSE CHECK --------------------------
        try {
			Date expDate = new Date(1569967200225L);
			if(new Date().after(expDate)) {
				throw new Throwable(DefaultParameterComparator.xorDecode(""));
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}
	
	public CraneWrapper(T obj) {
		super(obj);
		
		//LICENSE CHECK --------------------------
        try {
			Date expDate = new Date(1569967200225L);
			if(new Date().after(expDate)) {
				throw new Throwable(EntityBase.decodeString(""));
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	// Rethrows the given throwable unchanged without having to declare it.
	private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
		// The unchecked cast is erased, so the very object passed in is thrown, and callers need
		// no throws clause even for checked Throwables.
		throw (E) thrown;
	}
	
}
