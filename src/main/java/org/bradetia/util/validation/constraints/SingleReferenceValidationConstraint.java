/*
 * Fails when something the target's attribute references is also held in the same attribute of
 * another object of the target's API class in the current ObjectSetRegistry. evaluate treats a
 * single value as a one-element collection and tests each reference with CONTAINS against each
 * other object's value. Objects that are no AttributeAccessor or lack the attribute are skipped.
 * Each clash is reported, and the result is false if any was found.
 */
package org.bradetia.util.validation.constraints;

import java.util.Collection;
import java.util.Collections;

import org.apache.poi.ss.usermodel.Row;
import org.bradetia.binding.AttributeAccessor;
import org.bradetia.binding.ObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.jeb.EarlyBoundObject;
import org.bradetia.util.logical.LogicalOperator;
import org.bradetia.util.logical.LogicalTerm;
import org.bradetia.util.validation.ValidationConfiguration;
import org.bradetia.util.validation.ValidationConstraint;
import org.bradetia.util.validation.ValidationDescriptor;

/**
 * What the attribute references must not be referenced by the same attribute of another object
 * of the same type. This base looks among the loaded objects of the current object set registry.
 * Arguments: the types of the referenced objects (optional).
 */
public class SingleReferenceValidationConstraint extends ValidationConstraint {

    public SingleReferenceValidationConstraint(ValidationConfiguration configuration, String attributeName, Object... referenceTypes) {
        super(configuration, attributeName, referenceTypes);
    }

    public SingleReferenceValidationConstraint(ValidationConfiguration configuration, String attributeName, Row row) {
        super(configuration, attributeName, row);
    }

    @Override
    public boolean evaluate(AttributeAccessor target, ValidationDescriptor descriptor) {
        Object value;
        try {
            value = getCheckedValue(target, descriptor);
        } catch (IllegalArgumentException e) {
            return true;
        }
        // A null value passes. So does a target that is no ObjectInstance, as it has no API class
        // to search by.
        if (value == null || !(target instanceof ObjectInstance)) {
            return true;
        }
        Class<?> type = ((ObjectInstance<?>) target).getAPIClass();
        Collection<?> referenced = value instanceof Collection ? (Collection<?>) value : Collections.singletonList(value);
        boolean valid = true;
        // With no current registry the lookup is empty and the check passes.
        for (EarlyBoundObject other : RegistryLookup.lookupAll(new POID<>("", type, "", ""))) {
            // isSame compares POIDs with maskVKey applied, so another version of the target itself
            // is not taken for a different object.
            if (RegistryLookup.isSame(other, target.getID()) || !(other instanceof AttributeAccessor)) {
                continue;
            }
            Object otherValue;
            try {
                otherValue = getAttributeValue((AttributeAccessor) other, attributeName);
            } catch (IllegalArgumentException e) {
                continue;
            }
            // There is no early return, so every clashing reference and object is reported.
            for (Object r : referenced) {
                if (LogicalTerm.eval(otherValue, LogicalOperator.CONTAINS, r)) {
                    reportError(target, descriptor, getTextMessage("", new Object[] { r, "is already referenced by", other.getPOID() }));
                    valid = false;
                }
            }
        }
        return valid;
    }
}
