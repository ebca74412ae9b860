/*
 * Counts the elements of an attribute value and checks the count against optional min and max
 * bounds. check returns an error text, or null when the count fits. count walks collections, map
 * values and arrays element by element, takes any other non-null value as one element and null as
 * none. When getElementType gives a class, only its instances are counted. Subclasses narrow the
 * check by overriding getMin, getMax or getElementType.
 */
package org.bradetia.util.validation.constraints;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.bradetia.util.NumberHelper;
import org.bradetia.util.validation.ValidationConfiguration;

/**
 * The number of elements of the value (collection, map, array; a single value counts 1, null
 * 0) lies within [min, max]. Arguments: min, max.
 */
public class CountRangeValidationConstraint extends AttributeValueValidationConstraint {

    public CountRangeValidationConstraint(ValidationConfiguration configuration, String attributeName, Object... args) {
        super(configuration, attributeName, args);
    }

    public CountRangeValidationConstraint(ValidationConfiguration configuration, String attributeName, Row row) {
        super(configuration, attributeName, row);
    }

    protected Object getMin() {
        return getArgument(0);
    }

    protected Object getMax() {
        return getArgument(1);
    }

    /** The class the counted elements must have, or null to count all. */
    protected Class<?> getElementType() {
        // Null counts every element.
        return null;
    }

    @Override
    protected String check(Object value) {
        int count = count(value);
        Object min = getMin();
        Object max = getMax();
        // Each bound goes through NumberHelper.asDouble and is compared with the integer count; a
        // null bound is skipped. Example: three elements with min 5 give "must have at least 5
        // elements (has 3)".
        if (min != null && count < NumberHelper.asDouble(min)) {
            return "must have at least " + min + " elements (has " + count + ")";
        }
        if (max != null && count > NumberHelper.asDouble(max)) {
            return "must have at most " + max + " elements (has " + count + ")";
        }
        return null;
    }

    private int count(Object value) {
        if (value == null) {
            return 0;
        }
        Iterable<?> elements;
        if (value instanceof Collection) {
            elements = (Collection<?>) value;
        } else if (value instanceof Map) {
            // For a map the values are counted, one per entry.
            elements = ((Map<?, ?>) value).values();
        } else if (value.getClass().isArray()) {
            // The array is read through reflection, so primitive arrays such as int[] are counted
            // too, their elements boxed for the element type test.
            java.util.List<Object> l = new java.util.ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                l.add(Array.get(value, i));
            }
            elements = l;
        } else {
            // Any other value, a String included, counts as one element.
            elements = java.util.Collections.singletonList(value);
        }
        Class<?> type = getElementType();
        int n = 0;
        for (Object e : elements) {
            // Example: [1, "a", 2] with element type Integer counts 2.
            if (type == null || type.isInstance(e)) {
                n++;
            }
        }
        return n;
    }
}
