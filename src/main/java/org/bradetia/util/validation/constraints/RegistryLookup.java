package org.bradetia.util.validation.constraints;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bradetia.binding.POID;
import org.bradetia.jeb.EarlyBoundObject;
import org.bradetia.jeb.ObjectSetRegistry;

/**
 * Finds the loaded objects that match a POID (empty fields are wildcards) in the current object
 * set registry; for the constraints that compare an object with the other objects of its type.
 */
final class RegistryLookup {

    private RegistryLookup() {
    }

    static List<EarlyBoundObject> lookupAll(POID<?> pattern) {
        ObjectSetRegistry registry = ObjectSetRegistry.getCurrentRegistry();
        if (registry == null || pattern == null) {
            return Collections.emptyList();
        }
        return new ArrayList<>(registry.lookupAll(pattern));
    }

    /** Whether the object is the one the id (a POID) stands for, whatever the version. */
    static boolean isSame(EarlyBoundObject object, Object id) {
        return id instanceof POID && object.getPOID() != null
                && object.getPOID().maskVKey().equals(((POID<?>) id).maskVKey());
    }
}
