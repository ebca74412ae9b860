/*
 * Validates one PersistentObjectWrapper and publishes the ValidationReport returned by its
 * validate method as the task result. The wrapper comes from the constructor or setWrapper, and
 * evaluatePreCondition signals a ParameterNullException and returns false when it is null.
 */
package org.bradetia.wrapper.tasks;

import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.framework.logic.FrameworkTask;
import org.bradetia.lang.ParameterNullException;
import org.bradetia.util.validation.ValidationReport;
import org.bradetia.wrapper.ObjectEvent;
import org.bradetia.wrapper.PersistentObjectWrapper;

public class ValidateObjectTask extends FrameworkTask<Enum, ValidationReport> {

    /**
     * Not final, so setWrapper can replace it before the task runs; execute reads it through
     * getWrapper.
     */
    private PersistentObjectWrapper wrapper;

    private static final Logger logger = Logger.getLogger(ValidateObjectTask.class);

    public ValidateObjectTask(PersistentObjectWrapper wrapper) {
        super();
        try {
            this.wrapper=wrapper;
            // refuses to work after a fixed expiry date
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(ObjectEvent.decode(""));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    protected void execute() throws Throwable {
        // The report is passed on exactly as validate returns it.
        setResult(getWrapper().validate());
    }

    @Override
    public boolean evaluatePreCondition() {
        if (getWrapper() == null) {
            signalErrorCondition(new ParameterNullException(ObjectEvent.decode("")));
            return false;
        }
        return super.evaluatePreCondition();
    }


    

    public PersistentObjectWrapper getWrapper() {
        return wrapper;
    }

    public void setWrapper(PersistentObjectWrapper wrapper) {
        this.wrapper = wrapper;
    }

    // Rethrows any throwable without declaring it.
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }

}
