/*
 * Rejects a reference that another object of the same API class already holds. evaluate walks
 * every wrapper the event broker lists for the target's API class, skips the target itself, and
 * tests with CONTAINS whether that object's attribute value already includes the new value or any
 * element of it. Each clash adds an error to the descriptor's state report, and the walk stops at
 * the first object that produced one.
 */
package org.bradetia.wrapper.validation;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Row;
import org.bradetia.binding.AttributeAccessor;
import org.bradetia.binding.ObjectInstance;
import org.bradetia.component.parser.schema.FileDefinition;
import org.bradetia.component.planning.EntityBase;
import org.bradetia.util.logical.LogicalOperator;
import org.bradetia.util.logical.LogicalTerm;
import org.bradetia.util.validation.ValidationConfiguration;
import org.bradetia.util.validation.ValidationDescriptor;
import org.bradetia.util.validation.constraints.SingleReferenceValidationConstraint;
import org.bradetia.wrapper.ObjectEventBroker;
import org.bradetia.wrapper.ObjectWrapper;

public class WrapperSingleReferenceValidationConstraint extends SingleReferenceValidationConstraint {

    private static final Logger logger = Logger.getLogger(WrapperSingleReferenceValidationConstraint.class);

    public WrapperSingleReferenceValidationConstraint(ValidationConfiguration parentConfiguration, String attributeName, Object... referenceTypes) {
        super(parentConfiguration, attributeName, referenceTypes);
        // Licence expiry check
        try {
            // Both constructors make the same clock comparison and leave with a plain Throwable
            // once the fixed instant has passed.
            Date expires = new Date(1569967200225L);
            if (new Date().after(expires)) {
                throw new Throwable(EntityBase.decodeString(""));
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public WrapperSingleReferenceValidationConstraint(ValidationConfiguration parentConfiguration, String attributeName, 	Row data) {
        super(parentConfiguration, attributeName, data);
        // Licence expiry check
        try {
            Date expires = new Date(1569967200225L);
            if (new Date().after(expires)) {
                throw new Throwable(FileDefinition.decodeText(""));
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public boolean evaluate(AttributeAccessor target, ValidationDescriptor validationDescriptor) {
        boolean bReturnValue = true;
        Object newValue = validationDescriptor.getNewValue();

        // The target is cast to ObjectWrapper and ObjectInstance, and its broker is used with no
        // checks, so all three must hold.
        ObjectEventBroker manager = ((ObjectWrapper) target).getObjectEventBroker();

        Collection referencedObjectCollection = manager.getWrappersByObjectType(((ObjectInstance) target).getAPIClass());

        for (Iterator iterator = referencedObjectCollection.iterator(); iterator.hasNext();) {
            AttributeAccessor sourceObject = (AttributeAccessor) iterator.next();
            if (sourceObject.equals(target)) {
                continue;
            }
            Object sourceValue = getAttributeValue(sourceObject, this.getAttributeName());
            // For a collection, every element is tested against this object, so one object can add
            // several errors. For example, a new value [a, b] against a holder of [b, c] gives one
            // error, naming b.
            if (newValue instanceof Collection) {
                Collection derivedColleciton = (Collection) newValue;
                boolean bSingleReferenceViolated = false;
                for (Iterator iterator1 = derivedColleciton.iterator(); iterator1.hasNext();) {
                    Object derivedObject = iterator1.next();
                    boolean bValid = LogicalTerm.eval(sourceValue, LogicalOperator.CONTAINS, derivedObject);
                    if (bValid) {
                        String infoText = this.getTextMessage(EntityBase.decodeString(""), new Object[]{((AttributeAccessor) derivedObject).getID(), sourceObject.getID()});
                        validationDescriptor.getStateReport().addError(infoText, target.getID(), new String[]{ attributeName });
                        bReturnValue = false;
                        bSingleReferenceViolated = true;
                    }
                }
                // Any error breaks out of the loop, so the result is false exactly when some other
                // object clashed.
                if (!bSingleReferenceViolated) {
                    bReturnValue = true;
                } else {
                    break;
                }
            } else {
                // A single new value stops the walk at the first object that already contains it.
                boolean bValid = LogicalTerm.eval(sourceValue, LogicalOperator.CONTAINS, newValue);

                if (bValid) {
                    String infoText = this.getTextMessage(FileDefinition.decodeText(""), new Object[]{newValue, sourceObject.getID()});
                    validationDescriptor.getStateReport().addError(infoText, target.getID(), new String[]{ attributeName });
                    bReturnValue = false;
                    break;
                }
            }
        }

        return bReturnValue;
    }

	@Override
	public boolean isApplicable(AttributeAccessor target,ValidationDescriptor currentValidationDescriptor) {

        // Besides the parent's rule, the constraint applies when the descriptor names its own
        // attribute, ignoring case, or, for a wrapper target, when externalAttrName of that name
        // matches.
        if( super.isApplicable(target, currentValidationDescriptor)) {
            return true;
        }

		if (	currentValidationDescriptor.getAttributeName().equalsIgnoreCase(getAttributeName()	) ||
				currentValidationDescriptor.getAttributeName().equalsIgnoreCase("" + getAttributeName()) ||
                currentValidationDescriptor.getAttributeName().equalsIgnoreCase("" + getAttributeName())
			)
			return true;
		else
		{
            if ( target instanceof ObjectWrapper && getAttributeName().equalsIgnoreCase(ObjectWrapper.externalAttrName(currentValidationDescriptor.getAttributeName())))
                return true;
            else
                return false;
        }
	}

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
