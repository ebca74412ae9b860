package org.bradetia.jeb;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Instance;
import org.bradetia.jeb.tgeb.EarlyBoundObjectTGEBImpl;
import org.bradetia.util.validation.ValidationReport;

/**
 * Checks the consistency of an {@link ObjectSet} before it is stored.
 * <p>
 * Stand-in for the object store (early-bound objects) that is not available here.
 */
public final class ObjectSetVerifier {

    private ObjectSetVerifier() {
    }

    /**
     * Checks that the key objects belong to the set, that no two objects share a POID, and that
     * every object referenced by an attribute can be reached from the set: it is in the set, is a
     * proxy, or is a stand-alone (1st-class) object; a clustered (2nd-class) object of another set
     * or a removed object cannot be stored with this set.
     *
     * @return the errors found, by POID of the object and attribute name
     */
    public static ValidationReport<POID> verify(ObjectSet objectSet) {
        ValidationReport<POID> report = new ValidationReport<>();
        Collection<EarlyBoundObject> content = objectSet.getContent();
        Set<EarlyBoundObject> contained = new HashSet<>(content);
        for (BoundObjectInstance key : objectSet.getKeySet()) {
            if (key.getObjectSet() != objectSet || !(key instanceof EarlyBoundObject) || !contained.contains(key)) {
                report.addError("key object " + key.getPOID() + " is not in " + objectSet, key.getPOID(), new String[0]);
            }
        }
        Set<POID> seen = new HashSet<>();
        for (EarlyBoundObject o : content) {
            if (!seen.add(o.getPOID())) {
                report.addError("POID " + o.getPOID() + " is used twice in " + objectSet, o.getPOID(), new String[0]);
            }
            if (!(o instanceof EarlyBoundObjectTGEBImpl)) {
                continue;
            }
            for (Map.Entry<String, Object> e : ((EarlyBoundObjectTGEBImpl) o).getRawAttributes().entrySet()) {
                checkValue(report, objectSet, contained, o, e.getKey(), e.getValue());
            }
        }
        return report;
    }

    private static void checkValue(ValidationReport<POID> report, ObjectSet objectSet, Set<EarlyBoundObject> contained,
                                   EarlyBoundObject owner, String attribute, Object value) {
        if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                checkValue(report, objectSet, contained, owner, attribute, item);
            }
        } else if (value instanceof Map) {
            for (Object item : ((Map<?, ?>) value).values()) {
                checkValue(report, objectSet, contained, owner, attribute, item);
            }
        } else if (value instanceof EarlyBoundObject) {
            EarlyBoundObject ref = (EarlyBoundObject) value;
            if (ref.isProxy() || contained.contains(ref) && ref.getObjectSet() == objectSet) {
                return;
            }
            if (!ref.isValid()) {
                report.addError(owner.getPOID() + " references the removed object " + ref.getPOID(), owner.getPOID(), new String[]{attribute});
            } else if (!(ref instanceof Instance)) {
                report.addError(owner.getPOID() + " references the object " + ref.getPOID() + " clustered in "
                        + ref.getObjectSet() + ", not in " + objectSet, owner.getPOID(), new String[]{attribute});
            }
        }
    }
}
