/*
 * Carries what a state-dependent validation sees: the object under check, an old and a new value
 * filled in through setters, and a validation report that is created on first use and keyed by the
 * object's ID.
 */
package org.bradetia.wrapper;

import org.apache.log4j.Logger;
import org.bradetia.binding.AttributeAccessor;
import org.bradetia.binding.ObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.util.validation.ValidationDescriptor;
import org.bradetia.util.validation.ValidationReport;

/**
 * This class implements a pojo representation of the argument passed to a state dependent validation,
 * which includes the object for which validation takes place as well
 * as the old and the (anticipated) new value.
 *
 */
public class DefaultValidationDescriptor implements ValidationDescriptor {

    static final private Logger log =Logger.getLogger(DefaultValidationDescriptor.class);

    private final AttributeAccessor source;

    private ValidationReport<POID> validationReport;

    private Object oldValue;
    private Object newValue;

    /**
     * @param source
     */
    public DefaultValidationDescriptor(AttributeAccessor source) {
        this.source = source;
        this.validationReport = null;
    }

    @Override
    public ObjectInstance getTargetObject() {
        // The accessor given to the constructor must also be an ObjectInstance, or this cast
        // throws ClassCastException; toString relies on it too.
        return (ObjectInstance)source;
    }

    @Override
    public String getAttributeName() {
        // With null here the descriptor covers the whole object: isValueChange yields false
        // whatever the values are, toString prints "(object)", and the report is created with a
        // null attribute name.
        return null;
     }

    @Override
    public Object getOldValue() {
        return oldValue;
    }


    @Override
    public Object getNewValue() {
        return newValue;
    }

    public void setNewValue(Object newValue) {
        this.newValue = newValue;
    }

    public void setOldValue(Object oldValue) {
        this.oldValue = oldValue;
    }

    @Override
    public boolean isValueChange() {
        return getAttributeName() != null &&
                    (newValue != null || oldValue != null);
    }

    @Override
    public ValidationReport getStateReport() {
        // Built once and then reused, so every finding added through getStateReport lands in the
        // same report.
        if (validationReport == null) {
            validationReport = new ValidationReport(
                source.getID(), getAttributeName());
        }
        return validationReport;
    }

    @Override
    public String toString() {
        return getTargetObject() + ": " + 
            (getAttributeName() == null ? "(object)" : getAttributeName());
    }

}
