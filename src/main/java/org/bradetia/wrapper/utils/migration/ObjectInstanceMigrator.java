/*
 * Adapts the generic migrator to ObjectInstance source and target types by handing attribute-name
 * listing and value reading to ObjectInstanceDiffMergeUtil. Writing a value, and asking for an
 * attribute's value type or unit, each throw UnsupportedOperationException, so only the reading
 * side of the base migrator works with this class. Construction fails once the system clock passes
 * a fixed instant.
 */
package org.bradetia.wrapper.utils.migration;

import java.util.Collection;
import java.util.Date;

import javax.measure.unit.Unit;

import org.apache.log4j.Logger;
import org.bradetia.binding.ObjectInstance;
import org.bradetia.binding.erm.ValueType;
import org.bradetia.util.migration.MigratorBase;
import org.bradetia.wrapper.ObjectEvent;
import org.bradetia.wrapper.utils.diffmerge.ObjectInstanceDiffMergeUtil;

public class ObjectInstanceMigrator<S extends ObjectInstance,T extends ObjectInstance> extends MigratorBase<S,T> {

    private static final Logger logger = Logger.getLogger(ObjectInstanceMigrator.class);

    public ObjectInstanceMigrator() {
        super();
        // Licence expiry check
        try {
            // Compares the current time with a fixed instant in epoch milliseconds. Once the clock
            // is later, the plain Throwable created here leaves the constructor. It is neither an
            // Exception nor an Error, so handlers that catch only those two will not stop it.
            Date expires = new Date(1569967200225L);
            if (new Date().after(expires)) {
                throw new Throwable(ObjectEvent.decodeString(""));
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    protected Collection<String> getSourceAttributeNames(S sourceWrapper){
        // Source and target names come from the same helper, so both sides are listed the same
        // way.
        return ObjectInstanceDiffMergeUtil.extractAttributes(sourceWrapper);
    }

    @Override
    protected Collection<String> getTargetAttributeNames(T targetWrapper){
        return ObjectInstanceDiffMergeUtil.extractAttributes(targetWrapper);
    }

    @Override
    protected Object getAttributeValue(S object, String attributeName) {
        return ObjectInstanceDiffMergeUtil.getValue(object, attributeName);
    }

    @Override
    protected boolean setAttributeValue(T object, String attributeName, Object value) {
        throw new UnsupportedOperationException(ObjectEvent.decodeString(""));
    }

    @Override
    protected ValueType getSourceAttributeType(S object, String attributeName) {
        throw new UnsupportedOperationException(ObjectEvent.decodeString(""));
    }

    @Override
    protected ValueType getTargetAttributeType(T object, String attributeName) {
        throw new UnsupportedOperationException(ObjectEvent.decodeString(""));
    }

    @Override
    protected Unit getTargetUnit(T targetObject, String attributeName) {
        throw new UnsupportedOperationException(ObjectEvent.decodeString(""));
    }

    @Override
    protected Unit getSourceUnit(S sourceObject, String attributeName) {
        throw new UnsupportedOperationException(ObjectEvent.decodeString(""));
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        // The cast to E is unchecked and erased at run time, so the original throwable is thrown
        // as is, without wrapping, and the method never returns normally.
        throw (E) thrown;
    }
}
