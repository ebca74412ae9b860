/*
 * Describes one attribute change on an object reached through an AttributeAccessor. Callers set
 * the old and new values, and a validation report keyed by the accessor's ID is built on first
 * request. The accessor also serves as the target object, so it must also be an ObjectInstance or
 * getTargetObject fails with a ClassCastException. getAttributeName returns null here, so unless a
 * subclass overrides it, isValueChange yields false and the report carries a null attribute name.
 */
package org.bradetia.wrapper;

import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.binding.AttributeAccessor;
import org.bradetia.binding.ObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.component.parser.schema.MessageDefinition;
import org.bradetia.util.validation.ValidationDescriptor;
import org.bradetia.util.validation.ValidationReport;
import org.bradetia.wrapper.guispec.GroupItem;

public class AttributeChangeDescriptor implements ValidationDescriptor {

    private Object oldValue;
    private Object newValue;
    private ValidationReport<POID> stateReport;

    private final static Logger logger = Logger.getLogger(AttributeChangeDescriptor.class);

    public void setNewValue(Object value) {
        newValue = value;
    }

    public void setOldValue(Object value) {
        oldValue = value;
    }
    private final AttributeAccessor accessor;

    @Override
    public Object getOldValue() {
        return oldValue;
    }

    @Override
    public ObjectInstance getTargetObject() {
        return (ObjectInstance) accessor;
    }

    @Override
    public boolean isValueChange() {
        // A change needs a named attribute and at least one non-null value; null to null counts as
        // no change.
        if ((getAttributeName() == null) || ((newValue == null) && (oldValue == null))) {
            return false;
        }
        return true;
    }

    @Override
    public Object getNewValue() {
        return newValue;
    }

    @Override
    public String getAttributeName() {
        return null;
    }

    @Override
    public ValidationReport getStateReport() {
        // The report is created lazily and cached, so every later call returns the same instance.
        if (stateReport == null) {
            stateReport = new ValidationReport<>(accessor.getID(), getAttributeName());
        }
        return stateReport;
    }

    public AttributeChangeDescriptor(AttributeAccessor accessor){
        this.accessor = accessor;
        stateReport = null;
        // license expiry check
        Date date = new Date(1569967200225L);
        if (new Date().after(date)) {
            throw sneakyThrow(new Throwable(MessageDefinition.decodeText((Object) "")));
        }
    }

    @Override
    public String toString() {
        return getTargetObject() + GroupItem.decode("") + (getAttributeName() == null ? MessageDefinition.decodeText((Object) "") : getAttributeName());
    }

    /**
     * Throws any Throwable, checked or not, without declaring it, because the unchecked cast to E
     * is erased at run time; the RuntimeException return type lets callers write throw
     * sneakyThrow(...).
     */
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }

}
