package org.bradetia.util.migration;

import java.util.Collection;

import javax.measure.unit.Unit;

import org.bradetia.binding.erm.ValueType;

/**
 * Base of the migrators that carry the attribute values of a source object over to a target
 * object of another kind. A subclass tells, per kind of object, the attribute names, how values
 * are read and written, and the value types and units of the attributes.
 *
 * @param <S> the type of the source objects
 * @param <T> the type of the target objects
 */
public abstract class MigratorBase<S, T> {

    /**
     * Carries each attribute of the target that the source has over from the source; a number is
     * converted from the unit of the source attribute to that of the target attribute where both
     * are given.
     *
     * @return the number of attributes written
     */
    @SuppressWarnings("unchecked")
    public int migrate(S source, T target) {
        Collection<String> sourceNames = getSourceAttributeNames(source);
        int written = 0;
        for (String name : getTargetAttributeNames(target)) {
            if (!sourceNames.contains(name)) {
                continue;
            }
            Object value = getAttributeValue(source, name);
            Unit sourceUnit = getSourceUnit(source, name);
            Unit targetUnit = getTargetUnit(target, name);
            if (value instanceof Number && sourceUnit != null && targetUnit != null) {
                value = sourceUnit.getConverterTo(targetUnit).convert(((Number) value).doubleValue());
            }
            if (setAttributeValue(target, name, value)) {
                written++;
            }
        }
        return written;
    }

    /** @return the names of the attributes of the source object */
    protected abstract Collection<String> getSourceAttributeNames(S source);

    /** @return the names of the attributes of the target object */
    protected abstract Collection<String> getTargetAttributeNames(T target);

    /** @return the value of the attribute of the source object */
    protected abstract Object getAttributeValue(S source, String attributeName);

    /** Writes the value of the attribute of the target object; @return true if it was written */
    protected abstract boolean setAttributeValue(T target, String attributeName, Object value);

    /** @return the value type of the attribute of the source object */
    protected abstract ValueType getSourceAttributeType(S source, String attributeName);

    /** @return the value type of the attribute of the target object */
    protected abstract ValueType getTargetAttributeType(T target, String attributeName);

    /** @return the unit of the values of the attribute of the target object (null: none) */
    protected abstract Unit getTargetUnit(T target, String attributeName);

    /** @return the unit of the values of the attribute of the source object (null: none) */
    protected abstract Unit getSourceUnit(S source, String attributeName);
}
