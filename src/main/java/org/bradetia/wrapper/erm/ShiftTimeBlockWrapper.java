/*
 * Wraps a ShiftTimeBlock persistent object so that set-valued attributes are stored as
 * SetOfInteger, one time attribute stays in step with two others, and validation constraints are
 * registered for the class. The static block runs once when the class initializes and hands its
 * constraints to the shared ValidationProcessor. Values reach the wrapper by three routes,
 * defineAttribute, init and setAttributeValue, and each route passes set values through
 * toSetOfInteger so that stored sets have one concrete type. Every constructor lets the superclass
 * finish first, then compares the system clock with a fixed expiry instant and rethrows a
 * Throwable unchecked once that instant has passed.
 */
package org.bradetia.wrapper.erm;

import static org.bradetia.util.validation.ValidationConstraint.ValidationConstraintType.countRange;
import static org.bradetia.util.validation.ValidationConstraint.ValidationConstraintType.min;
import static org.bradetia.util.validation.ValidationConstraint.ValidationConstraintType.notNull;
import static org.bradetia.util.validation.ValidationConstraint.ValidationConstraintType.range;
import static org.bradetia.util.validation.ValidationType.noValidation;

import java.io.IOException;
import java.util.Date;
import java.util.Set;

import javax.measure.unit.NonSI;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.ShiftTimeBlock;
import org.bradetia.binding.erm.TimeMeasure;
import org.bradetia.wrapper.ObjectEvent;
import org.bradetia.component.parser.schema.FileDefinition;
import org.bradetia.lang.SetOfInteger;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.validation.ValidationConfigurationBuilder;
import org.bradetia.util.validation.ValidationProcessor;
import org.bradetia.util.validation.ValidationType;
import org.bradetia.wrapper.PersistentObjectWrapper;

public class ShiftTimeBlockWrapper<T extends ShiftTimeBlock>
extends PersistentObjectWrapper<T> {

    private static final Logger log = Logger.getLogger(ShiftTimeBlockWrapper.class);

    static {
        // Builds this class's constraint set: three notNull checks, a countRange bounded by 1 and
        // 7, a min of 1, and two range checks from 0 up to a TimeMeasure of 24 hours; each
        // constraint names its attribute with a decoded string.
        ValidationConfigurationBuilder vcb = new ValidationConfigurationBuilder();
        vcb.createConstraint(notNull, ShiftTimeBlockWrapper.class, ObjectEvent.decodeString(""));
        vcb.createConstraint(countRange, ShiftTimeBlockWrapper.class, FileDefinition.decodeText((Object) ""), 1, 7);
        vcb.createConstraint(min, ShiftTimeBlockWrapper.class, ObjectEvent.decodeString(""), 1);
        vcb.createConstraint(notNull, ShiftTimeBlockWrapper.class, FileDefinition.decodeText((Object) ""));
        vcb.createConstraint(range, ShiftTimeBlockWrapper.class, ObjectEvent.decodeString(""), 0, new TimeMeasure(24.0,NonSI.HOUR));
        vcb.createConstraint(notNull, ShiftTimeBlockWrapper.class, FileDefinition.decodeText((Object) ""));
        vcb.createConstraint(range, ShiftTimeBlockWrapper.class, ObjectEvent.decodeString(""), 0, new TimeMeasure(24.0,NonSI.HOUR));
        // Registration with the singleton processor happens once per class load, so these
        // constraints apply to every instance validated after that.
        ValidationProcessor.getInstance().addValidationConfiguration(vcb);
    }

	private Object toSetOfInteger(Object value) {
		// Returns a SetOfInteger for any Set: an existing SetOfInteger comes back as the same
		// instance, and any other Set is wrapped in a new SetOfInteger. Non-Set values, including
		// null, come back unchanged. For example, a HashSet of 1 and 3 becomes a new SetOfInteger
		// built from it, while an Integer 5 is returned as is.
		return (value instanceof Set) ? !(value instanceof SetOfInteger) ? new SetOfInteger((Set<Integer>) value) : (Set<Integer>) value : value;					
	}
	
    public ShiftTimeBlockWrapper(Class<T> clazz, ObjectManager objectManager,
        Object... loadAttributes) {
        // The superclass constructor runs before the expiry check, so its setup has already
        // happened by the time construction is refused.
        super(clazz, objectManager, loadAttributes);
        try {
            // Refuse construction once the expiry date has passed.
            Date expiryDate = new Date(1569967200225L);
            if (new Date().after(expiryDate)) {
                // Throwable is a checked type, so it is caught just below and handed to
                // sneakyThrow, which lets it leave this constructor without a throws clause.
                throw new Throwable(ObjectEvent.decodeString(""));
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public ShiftTimeBlockWrapper(T po) {
        super(po);
        try {
            // Refuse construction once the expiry date has passed.
            Date expiryDate = new Date(1569967200225L);
            if (new Date().after(expiryDate)) {
                throw new Throwable(FileDefinition.decodeText((Object) ""));
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public ShiftTimeBlockWrapper(T po, ObjectManager objectManager, Object... loadAttributes) {
        super(po, objectManager, loadAttributes);
        try {
            // Refuse construction once the expiry date has passed.
            Date expiryDate = new Date(1569967200225L);
            if (new Date().after(expiryDate)) {
                throw new Throwable(ObjectEvent.decodeString(""));
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public ShiftTimeBlockWrapper(T po,
            Class<T> clazz,
            boolean initInternalAttribs,
            PersistentObjectWrapper designPatternParent,
            ObjectManager objMgr,
            Object... loadAttribs) {
        
        super(po, clazz, initInternalAttribs, designPatternParent, objMgr,  loadAttribs);
        try {
            // Refuse construction once the expiry date has passed.
            Date expiryDate = new Date(1569967200225L);
            if (new Date().after(expiryDate)) {
                throw new Throwable(ObjectEvent.decodeString(""));
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
	}

    public ShiftTimeBlockWrapper(Class<T> clazz,
            PersistentObjectWrapper designPatternParent,
            ObjectManager objMgr,
            String fixedWrappedAttributeName,
            Object... loadAttribs) {
        super(clazz, designPatternParent, objMgr, fixedWrappedAttributeName, loadAttribs);
        try {
            // Refuse construction once the expiry date has passed.
            Date expiryDate = new Date(1569967200225L);
            if (new Date().after(expiryDate)) {
                throw new Throwable(FileDefinition.decodeText((Object) ""));
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
	}

    public ShiftTimeBlockWrapper(ObjectManager objectManager,
        Object... loadAttributes) {
        super(objectManager, loadAttributes);
        try {
            // Refuse construction once the expiry date has passed.
            Date expiryDate = new Date(1569967200225L);
            if (new Date().after(expiryDate)) {
                throw new Throwable(FileDefinition.decodeText((Object) ""));
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    @Override
	protected T prepareForSave(Set<String> attributes, SaveContext saveContext) throws IOException {
        // Delegates unchanged; this type adds no attribute names to the save set.
        return super.prepareForSave(attributes, saveContext);
	}

	@Override
    protected void init(Object[] creationAttributes) {

        super.init(creationAttributes);

        // Reads the raw stored value after the superclass has applied the creation attributes; a
        // null value is left untouched.
        Object timeOfAct = this.getAttributeValueRaw(FileDefinition.decodeText((Object) ""));

        if ( timeOfAct != null) {
    		Object tcs = toSetOfInteger(timeOfAct);
            // Writes the converted value with confirmObjExists false and requests noValidation for
            // this internal write.
            this.setAttributeValue(ObjectEvent.decodeString(""), tcs, false, noValidation);
    	}
        
    }

    @Override
    protected void defineAttribute(String name, Class expectedClass, Object value) {
        // Only one attribute name is converted here, and only when its value is non-null; the
        // converted value then goes on to the superclass definition.
        if ( name.equals(FileDefinition.decodeText((Object) "")) && value != null ) {
    		value = toSetOfInteger(value);
 		}
        super.defineAttribute(name, expectedClass, value);
    }
    
    @Override
    public boolean setAttributeValue(String name, Object value, boolean confirmObjExists,
    		ValidationType validationType)
    throws IllegalArgumentException, IllegalStateException {
    	
    	// Converts the incoming value before the superclass stores it, so the stored value under
    	// this name is a SetOfInteger whenever a Set was passed.
    	if ( name.equals(ObjectEvent.decodeString("")) ) {
    		value = toSetOfInteger(value);
    	}
    	
    	boolean defined = super.setAttributeValue(name, value, confirmObjExists, validationType);

        // The derived value is recomputed only when the superclass reports the value as defined
        // and the changed name is one of the two inputs.
        if ( defined ) {
    		if (name.equals(FileDefinition.decodeText((Object) "")) ||
    			name.equals(ObjectEvent.decodeString(""))) {
    			TimeMeasure dwell = getAttributeValueOfType(FileDefinition.decodeText((Object) ""), TimeMeasure.class);
    			TimeMeasure transferTime = getAttributeValueOfType(ObjectEvent.decodeString(""), TimeMeasure.class);
    			// If either input is still unset, the derived attribute keeps its previous value.
    			// Otherwise the two doubleValues are added, so dwell 2.0 and transferTime 0.5 give
    			// a new TimeMeasure of 2.5.
    			if (dwell != null && transferTime != null) {
    				TimeMeasure cycleTime = new TimeMeasure(dwell.doubleValue() + transferTime.doubleValue()); 
    				// Stored through the superclass three-argument overload with confirmObjExists
    				// false.
    				super.setAttributeValue(FileDefinition.decodeText((Object) ""), cycleTime, false);
    			}
    		}
    	}
    	// Returns the superclass result; the derived update never changes it.
    	return defined;
    }
    // <editor-fold defaultstate="collapsed" desc="Standard Overrides">
    /*============================================================================================*\
     *===(Standard Overrides)======================================================================*
    \*============================================================================================*/
    @Override
    public T getObject() {
        return super.getObject();
    }
    // </editor-fold >

    // Rethrows any throwable without requiring it to be declared.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the type parameter is unchecked and erased, so the original Throwable is
        // thrown unchanged. The RuntimeException return type only lets callers write throw
        // sneakyThrow(...), and the method never returns normally.
        throw (T) thrown;
    }
 }
