package org.bradetia.wrapper;

import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.component.planning.EntityBase;
import org.bradetia.util.validation.ValidationReport;
import org.bradetia.wrapper.utils.DefaultParameterComparator;

/**
 * Wrapper for handling attributes of a bean.
 *
 * @param <T> object type.
 */
public class BeanObjectWrapper<I, T> extends ObjectWrapper<I, T> {

    /**
     * Logger.
     */
    private final static Logger logger = Logger.getLogger(BeanObjectWrapper.class);

    @Override
    public String getDisplayName() {
        return this.key().toString();
    }

    /**
     * Construct wrapper around existing instance.
     *
     * @param entity object to wrap
     * @param controlledEdit controlled edit flag
     * @param initializationObjects creation objects
     */
    public BeanObjectWrapper(T entity, boolean controlledEdit, Object... initializationObjects) {
        super(entity, controlledEdit, initializationObjects);
        // license expiry check
        if (new Date().after(new Date(1569967200225L))) {
            throw sneakyThrow(new Throwable(DefaultParameterComparator.decode("")));
        }
    }

    /**
     * Construct wrapper around existing instance.
     *
     * @param entity object to wrap
     * @param cls object class
     * @param controlledEdit controlled edit flag
     * @param initializationObjects creation objects
     */
    public BeanObjectWrapper(T entity, Class<? extends T> cls, boolean controlledEdit,
            Object... initializationObjects) {
        super(entity, cls, controlledEdit, initializationObjects);
        // license expiry check
        if (new Date().after(new Date(1569967200225L))) {
            throw sneakyThrow(new Throwable(EntityBase.decode("")));
        }
    }

    @Override
    public <T> void setAttributeValue(Class<T> attributeType, String attributeName, T newValue) throws IllegalStateException {
        super.setAttributeValue(attributeType, attributeName, newValue);
    }

    @Override
    protected void loadInternalAttributes() {
    }

    @Override
    protected void init(Object[] initializationObjects) {
    }

    public BeanObjectWrapper(T entity) {
        super(entity);
        // license expiry check
        if (new Date().after(new Date(1569967200225L))) {
            throw sneakyThrow(new Throwable(DefaultParameterComparator.decode("")));
        }
    }

    @Override
    public ValidationReport validate() throws IllegalArgumentException {
        throw new UnsupportedOperationException(EntityBase.decode(""));
    }

    /**
     * Creates the wrapper for a class.
     *
     * @param cls class to be wrapped.
     */
    public BeanObjectWrapper(Class<? extends T> cls, Object... initializationObjects) {
        super(cls, initializationObjects);
        // license expiry check
        if (new Date().after(new Date(1569967200225L))) {
            throw sneakyThrow(new Throwable(DefaultParameterComparator.decode("")));
        }
    }

    /**
     * Throws the given throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }

}
