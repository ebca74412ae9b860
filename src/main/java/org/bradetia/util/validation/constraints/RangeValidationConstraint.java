/*
 * Checks a value against optional inclusive bounds from getMin and getMax, and returns the first
 * bound it breaks as text, or null. compare turns both sides into doubles and orders them. Two
 * Measures are converted into the bound's unit; other values go through NumberHelper.asDouble.
 */
package org.bradetia.util.validation.constraints;

import javax.measure.Measure;
import javax.measure.unit.Unit;

import org.apache.poi.ss.usermodel.Row;
import org.bradetia.util.NumberHelper;
import org.bradetia.util.validation.ValidationConfiguration;

/**
 * The value lies within [min, max] (bounds included; a null bound does not limit). Arguments:
 * min, max. Values and bounds may be numbers or measures; a measure value is compared in the
 * unit of a measure bound.
 */
public class RangeValidationConstraint extends AttributeValueValidationConstraint {

    public RangeValidationConstraint(ValidationConfiguration configuration, String attributeName, Object... args) {
        super(configuration, attributeName, args);
    }

    public RangeValidationConstraint(ValidationConfiguration configuration, String attributeName, Row row) {
        super(configuration, attributeName, row);
    }

    protected Object getMin() {
        return getArgument(0);
    }

    protected Object getMax() {
        return getArgument(1);
    }

    @Override
    protected String check(Object value) {
        if (value == null) {
            // A null value passes every range.
            return null;
        }
        Object min = getMin();
        Object max = getMax();
        // Only a strictly lower value fails, so a value equal to the bound passes: min 0 with
        // value 0 compares to 0.
        if (min != null && compare(value, min) < 0) {
            return "must not be less than " + min + " (is " + value + ")";
        }
        if (max != null && compare(value, max) > 0) {
            return "must not be greater than " + max + " (is " + value + ")";
        }
        return null;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    static int compare(Object value, Object bound) {
        double v;
        double b;
        // Both sides are converted into the bound's unit: a value of 1500 m against a bound of 2
        // km gives 1.5 against 2, which compares to -1.
        if (value instanceof Measure && bound instanceof Measure) {
            Unit unit = ((Measure) bound).getUnit();
            v = ((Measure) value).doubleValue(unit);
            b = ((Measure) bound).doubleValue(unit);
        } else {
            v = NumberHelper.asDouble(value);
            b = NumberHelper.asDouble(bound);
        }
        // Double.compare orders NaN above every other value.
        return Double.compare(v, b);
    }
}
