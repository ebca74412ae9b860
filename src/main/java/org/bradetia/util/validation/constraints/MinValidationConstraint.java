/*
 * Keeps the inherited lower bound from argument 0 and drops the upper one, so only values below
 * argument 0 fail and a second argument is ignored.
 */
package org.bradetia.util.validation.constraints;

import org.apache.poi.ss.usermodel.Row;
import org.bradetia.util.validation.ValidationConfiguration;

/** The value is not below the bound. Argument: min. */
public class MinValidationConstraint extends RangeValidationConstraint {

    public MinValidationConstraint(ValidationConfiguration configuration, String attributeName, Object... args) {
        super(configuration, attributeName, args);
    }

    public MinValidationConstraint(ValidationConfiguration configuration, String attributeName, Row row) {
        super(configuration, attributeName, row);
    }

    @Override
    protected Object getMax() {
        return null;
    }
}
