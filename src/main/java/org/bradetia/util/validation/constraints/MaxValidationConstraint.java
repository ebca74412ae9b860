/*
 * A one-sided range check: argument 0 is the upper bound and the lower bound is null, so the
 * inherited check only fails values above argument 0.
 */
package org.bradetia.util.validation.constraints;

import org.apache.poi.ss.usermodel.Row;
import org.bradetia.util.validation.ValidationConfiguration;

/** The value is not above the bound. Argument: max. */
public class MaxValidationConstraint extends RangeValidationConstraint {

    public MaxValidationConstraint(ValidationConfiguration configuration, String attributeName, Object... args) {
        super(configuration, attributeName, args);
    }

    public MaxValidationConstraint(ValidationConfiguration configuration, String attributeName, Row row) {
        super(configuration, attributeName, row);
    }

    @Override
    protected Object getMin() {
        // Without this override getMin would read argument 0, the maximum, as a lower bound too.
        return null;
    }

    @Override
    protected Object getMax() {
        return getArgument(0);
    }
}
