/*
 * Checks that a new value for a changing attribute still contains the value the target currently
 * holds in the constrained attribute. It applies both when the constrained attribute changes and
 * when the inherited target attribute changes, and it is checked only when the descriptor carries
 * a non-null new value.
 */
package org.bradetia.util.validation.constraints;

import org.apache.poi.ss.usermodel.Row;
import org.bradetia.binding.AttributeAccessor;
import org.bradetia.util.logical.LogicalOperator;
import org.bradetia.util.logical.LogicalTerm;
import org.bradetia.util.validation.ValidationConfiguration;
import org.bradetia.util.validation.ValidationDescriptor;

/**
 * A changed value must contain the value of the attribute of the target (e.g. a new list of
 * candidates must still hold the chosen one). Arguments: target type[, target attribute].
 */
public class ContainsDependencyValidationConstraint extends DependencyValidationConstraint {

    public ContainsDependencyValidationConstraint(ValidationConfiguration configuration, String attributeName, Object... args) {
        super(configuration, attributeName, args);
    }

    public ContainsDependencyValidationConstraint(ValidationConfiguration configuration, String attributeName, Row row) {
        super(configuration, attributeName, row);
    }

    /**
     * The first part is the inherited check; the second part also applies the constraint when the
     * named target attribute is the one changing.
     */
    @Override
    public boolean isApplicable(AttributeAccessor target, ValidationDescriptor descriptor) {
        String changed = descriptor == null ? null : descriptor.getAttributeName();
        return super.isApplicable(target, descriptor)
                || (changed != null && getTargetAttribute() != null && changed.equalsIgnoreCase(getTargetAttribute()));
    }

    @Override
    public boolean evaluate(AttributeAccessor target, ValidationDescriptor descriptor) {
        // A whole-object validation, or one without a new value, has nothing to compare, so it
        // passes.
        if (descriptor == null || !descriptor.isValueChange() || descriptor.getNewValue() == null) {
            return true;
        }
        Object targetValue;
        try {
            // This reads the value stored on the target rather than the incoming one; a target
            // without the attribute is left unchecked.
            targetValue = getAttributeValue(target, attributeName);
        } catch (IllegalArgumentException e) {
            return true;
        }
        if (targetValue == null || LogicalTerm.eval(descriptor.getNewValue(), LogicalOperator.CONTAINS, targetValue)) {
            return true;
        }
        // The empty pattern joins the parts with blanks; for example, target ID 7, new value [a,
        // b] and current value c give "7 [a, b] does not contain c".
        reportError(target, descriptor, getTextMessage("", new Object[] { target.getID(), descriptor.getNewValue(), "does not contain", targetValue }));
        return false;
    }
}
