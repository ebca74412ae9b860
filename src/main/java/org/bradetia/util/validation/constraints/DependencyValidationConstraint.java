package org.bradetia.util.validation.constraints;

import java.util.Collection;
import java.util.Collections;

import org.apache.poi.ss.usermodel.Row;
import org.bradetia.binding.AttributeAccessor;
import org.bradetia.binding.ObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.util.validation.ValidationConfiguration;
import org.bradetia.util.validation.ValidationConstraint;
import org.bradetia.util.validation.ValidationDescriptor;

/**
 * The attribute depends on an object of the target type: its value (each element of a
 * collection) must be such an object or its POID. Arguments: target type (Class or class
 * name)[, target attribute].
 */
public class DependencyValidationConstraint extends ValidationConstraint {

    public DependencyValidationConstraint(ValidationConfiguration configuration, String attributeName, Object... args) {
        super(configuration, attributeName, args);
    }

    public DependencyValidationConstraint(ValidationConfiguration configuration, String attributeName, Row row) {
        super(configuration, attributeName, row);
    }

    /** The type of the object the attribute depends on (Object when not given). */
    public Class<?> getTargetType() {
        Object type = getArgument(0);
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type == null || type.toString().isEmpty()) {
            return Object.class;
        }
        Class<?> c = ValidationConfiguration.resolveClass(type.toString());
        return c == null ? Object.class : c;
    }

    /** The attribute of the target object, or null. */
    public String getTargetAttribute() {
        Object a = getArgument(1);
        return a == null ? null : a.toString();
    }

    @Override
    public boolean evaluate(AttributeAccessor target, ValidationDescriptor descriptor) {
        Object value;
        try {
            value = getCheckedValue(target, descriptor);
        } catch (IllegalArgumentException e) {
            return true;
        }
        Class<?> type = getTargetType();
        Collection<?> elements = value instanceof Collection ? (Collection<?>) value
                : value == null ? Collections.emptyList() : Collections.singletonList(value);
        for (Object e : elements) {
            boolean ok = type.isInstance(e)
                    || (e instanceof POID && (((POID<?>) e).getType() == null || ((POID<?>) e).isA(type)))
                    || (e instanceof ObjectInstance && type.isAssignableFrom(((ObjectInstance<?>) e).getAPIClass()));
            if (!ok) {
                reportError(target, descriptor, getTextMessage("", new Object[] { target.getID(), attributeName, e, "is no", type.getSimpleName() }));
                return false;
            }
        }
        return true;
    }
}
