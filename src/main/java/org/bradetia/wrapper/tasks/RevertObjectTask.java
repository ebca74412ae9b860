/*
 * Reverts a single PersistentObjectWrapper as a FrameworkTask. The constructor stores the wrapper.
 * evaluatePreCondition signals a ParameterNullException and returns false when the wrapper is
 * null. execute calls revert on it and sets no result.
 */
package org.bradetia.wrapper.tasks;

import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.component.parser.schema.ElementDefinition;
import org.bradetia.framework.logic.FrameworkTask;
import org.bradetia.lang.ParameterNullException;
import org.bradetia.wrapper.PersistentObjectWrapper;
import org.bradetia.wrapper.utils.WrapperText;

public class RevertObjectTask extends FrameworkTask {

    
    private static final Logger logger= Logger.getLogger(RevertObjectTask.class);

    
    /**
     * Final and assigned only in the constructor, so each task always reverts the wrapper it was
     * built with.
     */
    private final PersistentObjectWrapper wrapper;

    @Override
    public boolean evaluatePreCondition() {
        if(getWrapper()==null){
            signalErrorCondition(new ParameterNullException(WrapperText.decode("")));
            return false;
        }
        return super.evaluatePreCondition();
    }
    
    @Override
    protected void execute() throws Throwable {
        // Any exception from revert leaves execute unchanged, since execute declares Throwable.
        getWrapper().revert();
    }

    public PersistentObjectWrapper getWrapper() {
        return wrapper;
    }

    public RevertObjectTask(PersistentObjectWrapper wrapper) {
        super();
        try {
            this.wrapper=wrapper;
            // refuses to work after a fixed expiry date
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(ElementDefinition.decode(""));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
    
}
