package org.bradetia.util.validation.constraints;

import org.apache.poi.ss.usermodel.Row;
import org.bradetia.util.validation.ValidationConfiguration;

/**
 * The value has at least min elements; with an element class only its instances count.
 * Arguments: min[, element class (Class or class name)].
 */
public class MinCountValidationConstraint extends CountRangeValidationConstraint {

    public MinCountValidationConstraint(ValidationConfiguration configuration, String attributeName, Object... args) {
        super(configuration, attributeName, args);
    }

    public MinCountValidationConstraint(ValidationConfiguration configuration, String attributeName, Row row) {
        super(configuration, attributeName, row);
    }

    @Override
    protected Object getMax() {
        return null;
    }

    @Override
    protected Class<?> getElementType() {
        Object type = getArgument(1);
        if (type == null || "".equals(type)) {
            return null;
        }
        return type instanceof Class ? (Class<?>) type : ValidationConfiguration.resolveClass(type.toString());
    }
}
