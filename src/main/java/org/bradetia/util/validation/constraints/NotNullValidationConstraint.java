/*
 * Fails a value that is null or an empty CharSequence, Collection or Map. hasValue holds that test
 * and is package visible, so RequiredAttributesValidationConstraint counts values the same way.
 */
package org.bradetia.util.validation.constraints;

import java.util.Collection;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.bradetia.util.validation.ValidationConfiguration;

/**
 * The attribute has a value: not null, and not an empty text, collection or map.
 */
public class NotNullValidationConstraint extends AttributeValueValidationConstraint {

    public NotNullValidationConstraint(ValidationConfiguration configuration, String attributeName, Object... args) {
        super(configuration, attributeName, args);
    }

    public NotNullValidationConstraint(ValidationConfiguration configuration, String attributeName, Row row) {
        super(configuration, attributeName, row);
    }

    static boolean hasValue(Object value) {
        if (value == null) {
            return false;
        }
        if (value instanceof CharSequence) {
            return ((CharSequence) value).length() > 0;
        }
        if (value instanceof Collection) {
            return !((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return !((Map<?, ?>) value).isEmpty();
        }
        // Any other value counts as present, including an empty array, a zero number or a text of
        // spaces.
        return true;
    }

    @Override
    protected String check(Object value) {
        return hasValue(value) ? null : "must have a value";
    }
}
