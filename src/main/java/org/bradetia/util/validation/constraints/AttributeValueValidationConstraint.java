package org.bradetia.util.validation.constraints;

import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Row;
import org.bradetia.binding.AttributeAccessor;
import org.bradetia.util.validation.ValidationConfiguration;
import org.bradetia.util.validation.ValidationConstraint;
import org.bradetia.util.validation.ValidationDescriptor;

/**
 * Base of the constraints that check the value of one attribute. An attribute the target does
 * not have is not checked.
 */
public abstract class AttributeValueValidationConstraint extends ValidationConstraint {

    private static final Logger log = Logger.getLogger(AttributeValueValidationConstraint.class);

    protected AttributeValueValidationConstraint(ValidationConfiguration configuration, String attributeName, Object... args) {
        super(configuration, attributeName, args);
    }

    protected AttributeValueValidationConstraint(ValidationConfiguration configuration, String attributeName, Row row) {
        super(configuration, attributeName, row);
    }

    @Override
    public boolean evaluate(AttributeAccessor target, ValidationDescriptor descriptor) {
        Object value;
        try {
            value = getCheckedValue(target, descriptor);
        } catch (IllegalArgumentException e) {
            log.debug(target.getID() + " has no attribute '" + attributeName + "': " + this + " not checked");
            return true;
        }
        String issue = check(value);
        if (issue != null) {
            reportError(target, descriptor, target.getID() + ": " + attributeName + " " + issue);
            return false;
        }
        return true;
    }

    /** The issue with the value, or null when the value is fine. */
    protected abstract String check(Object value);
}
