/*
 * Checks that a new value of the configured target type is held by the constrained attribute of
 * the target. evaluate takes the candidate from the descriptor and tests its type. It then reads
 * the container attribute and tests it with the CONTAINS operator. Only a failed containment test
 * reports an error and returns false.
 */
package org.bradetia.util.validation.constraints;

import org.apache.poi.ss.usermodel.Row;
import org.bradetia.binding.AttributeAccessor;
import org.bradetia.binding.ObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.util.logical.LogicalOperator;
import org.bradetia.util.logical.LogicalTerm;
import org.bradetia.util.validation.ValidationConfiguration;
import org.bradetia.util.validation.ValidationConstraint;
import org.bradetia.util.validation.ValidationDescriptor;

/**
 * An object of the target type that is validated must be held in the attribute of the
 * constrained object. Argument: target type (Class or class name).
 */
public class ContainsValidationConstraint extends ValidationConstraint {

    public ContainsValidationConstraint(ValidationConfiguration configuration, String attributeName, Object... args) {
        super(configuration, attributeName, args);
    }

    public ContainsValidationConstraint(ValidationConfiguration configuration, String attributeName, Row row) {
        super(configuration, attributeName, row);
    }

    public Class<?> getTargetType() {
        Object type = getArgument(0);
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        // A null argument, or a name that resolveClass gives null for, falls back to Object.class,
        // so any non-null candidate passes the type test.
        Class<?> c = type == null ? null : ValidationConfiguration.resolveClass(type.toString());
        return c == null ? Object.class : c;
    }

    @Override
    public boolean evaluate(AttributeAccessor target, ValidationDescriptor descriptor) {
        Object candidate = descriptor == null ? null : descriptor.getNewValue();
        // Without a new value there is nothing to look for, so the constraint passes.
        if (candidate == null) {
            return true;
        }
        Class<?> type = getTargetType();
        // A candidate is of the type as the object itself, as a POID whose isA accepts the type,
        // or as an ObjectInstance whose API class is the type or a subtype.
        boolean ofType = type.isInstance(candidate)
                || (candidate instanceof POID && ((POID<?>) candidate).isA(type))
                || (candidate instanceof ObjectInstance && type.isAssignableFrom(((ObjectInstance<?>) candidate).getAPIClass()));
        // Candidates of other types are outside this constraint and pass.
        if (!ofType) {
            return true;
        }
        Object container;
        try {
            container = getAttributeValue(target, attributeName);
        } catch (IllegalArgumentException e) {
            return true;
        }
        if (LogicalTerm.eval(container, LogicalOperator.CONTAINS, candidate)) {
            return true;
        }
        // The message is built from the target id, the attribute name and the candidate.
        reportError(target, descriptor, getTextMessage("", new Object[] { target.getID(), attributeName, "does not contain", candidate }));
        return false;
    }
}
