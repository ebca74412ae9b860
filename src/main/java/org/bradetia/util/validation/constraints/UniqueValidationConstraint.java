/*
 * Fails when the POID an object is to get, which is the new value of the validation, already
 * belongs to another loaded object. isApplicable admits only descriptors whose new value is a
 * POID. The lookup masks the version key, so any version of the name clashes, while the target
 * itself is skipped.
 */
package org.bradetia.util.validation.constraints;

import org.apache.poi.ss.usermodel.Row;
import org.bradetia.binding.AttributeAccessor;
import org.bradetia.binding.POID;
import org.bradetia.jeb.EarlyBoundObject;
import org.bradetia.util.validation.ValidationConfiguration;
import org.bradetia.util.validation.ValidationConstraint;
import org.bradetia.util.validation.ValidationDescriptor;

/**
 * The identifier (POID) an object gets must not be held by another loaded object: the new value
 * of the validation is the POID to check (type and name, any version).
 */
public class UniqueValidationConstraint extends ValidationConstraint {

    public UniqueValidationConstraint(ValidationConfiguration configuration, String attributeName, Object... args) {
        super(configuration, attributeName, args);
    }

    public UniqueValidationConstraint(ValidationConfiguration configuration, String attributeName, Row row) {
        super(configuration, attributeName, row);
    }

    @Override
    public boolean isApplicable(AttributeAccessor target, ValidationDescriptor descriptor) {
        // evaluate casts the new value to POID unchecked, so it relies on this test having passed
        // first.
        return descriptor != null && descriptor.getNewValue() instanceof POID;
    }

    @Override
    public boolean evaluate(AttributeAccessor target, ValidationDescriptor descriptor) {
        POID<?> poid = (POID<?>) descriptor.getNewValue();
        // A POID without a name is not checked.
        if (poid.getName() == null || poid.getName().isEmpty()) {
            return true;
        }
        // The first other object found is reported, and the check stops there.
        for (EarlyBoundObject other : RegistryLookup.lookupAll(poid.maskVKey())) {
            if (!RegistryLookup.isSame(other, target.getID())) {
                reportError(target, descriptor, getTextMessage("", new Object[] { poid.getName(), "is used by", other.getPOID() }));
                return false;
            }
        }
        return true;
    }
}
