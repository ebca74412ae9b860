package org.bradetia.util.validation;

import org.bradetia.binding.ObjectInstance;

/**
 * What a validation is about: the object, the attribute (null for the whole object), the old and
 * the (anticipated) new value, and the report that collects the issues.
 */
public interface ValidationDescriptor {

    ObjectInstance getTargetObject();

    /** The attribute that changes, or null when the whole object is validated. */
    String getAttributeName();

    Object getOldValue();

    Object getNewValue();

    /** Whether an attribute value changes (an attribute is named and a value is given). */
    boolean isValueChange();

    @SuppressWarnings("rawtypes")
    ValidationReport getStateReport();
}
