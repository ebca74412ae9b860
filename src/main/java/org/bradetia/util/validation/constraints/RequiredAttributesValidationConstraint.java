/*
 * Checks how many of a comma-separated list of attributes have a value, counting with
 * NotNullValidationConstraint.hasValue. isApplicable limits the check to validations of one of the
 * listed attributes, or of no particular attribute. evaluate counts the changed attribute's new
 * value from the descriptor and reads the others from the target. The count is compared with
 * bounds that default to the number of names. A failure is recorded in the descriptor's state
 * report under every listed name.
 */
package org.bradetia.util.validation.constraints;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Row;
import org.bradetia.binding.AttributeAccessor;
import org.bradetia.util.NumberHelper;
import org.bradetia.util.StringHelper;
import org.bradetia.util.validation.ValidationConfiguration;
import org.bradetia.util.validation.ValidationConstraint;
import org.bradetia.util.validation.ValidationDescriptor;

/**
 * Between min and max of the listed attributes have a value (min null: all; max null: up to
 * all). The attribute name holds the attribute names separated by commas; arguments: min, max.
 */
public class RequiredAttributesValidationConstraint extends ValidationConstraint {

    private static final Logger log = Logger.getLogger(RequiredAttributesValidationConstraint.class);

    public RequiredAttributesValidationConstraint(ValidationConfiguration configuration, String attributeName, Object... args) {
        super(configuration, attributeName, args);
    }

    public RequiredAttributesValidationConstraint(ValidationConfiguration configuration, String attributeName, Row row) {
        super(configuration, attributeName, row);
    }

    /** The attribute names (from the attribute name, separated by commas). */
    public List<String> getRequiredAttributes() {
        return StringHelper.parseToStringList(attributeName, ",");
    }

    @Override
    public boolean isApplicable(AttributeAccessor target, ValidationDescriptor descriptor) {
        String changed = descriptor == null ? null : descriptor.getAttributeName();
        // Names match ignoring case. A missing descriptor or attribute name makes the constraint
        // apply.
        return changed == null || getRequiredAttributes().stream().anyMatch(changed::equalsIgnoreCase);
    }

    @Override
    public boolean evaluate(AttributeAccessor target, ValidationDescriptor descriptor) {
        List<String> present = new ArrayList<>();
        List<String> names = getRequiredAttributes();
        for (String name : names) {
            Object value;
            // For a value change of a listed attribute, the pending new value is counted instead
            // of what getAttributeValue reads from the target.
            if (descriptor != null && descriptor.isValueChange() && name.equalsIgnoreCase(descriptor.getAttributeName())) {
                value = descriptor.getNewValue();
            } else {
                try {
                    value = getAttributeValue(target, name);
                } catch (IllegalArgumentException e) {
                    log.debug(target.getID() + " has no attribute '" + name + "'");
                    continue;
                }
            }
            if (NotNullValidationConstraint.hasValue(value)) {
                present.add(name);
            }
        }
        Object min = getArgument(0);
        Object max = getArgument(1);
        // Example: names "a,b,c", min 1, max null give lower 1 and upper 3. With none set, the
        // text says 0 of [a, b, c], between 1 and 3 required. intValue truncates, so a bound of
        // 1.9 becomes 1.
        int lower = min == null ? names.size() : NumberHelper.asDouble(min).intValue();
        int upper = max == null ? names.size() : NumberHelper.asDouble(max).intValue();
        if (present.size() < lower || present.size() > upper) {
            String text = target.getID() + ": " + present.size() + " of the attributes " + names + " have a value, "
                    + (lower == upper ? lower : "between " + lower + " and " + upper) + " required";
            // Without a descriptor nothing is reported, yet the result is still false.
            if (descriptor != null) {
                descriptor.getStateReport().addError(text, target.getID(), names.toArray(new String[0]));
            }
            return false;
        }
        return true;
    }
}
