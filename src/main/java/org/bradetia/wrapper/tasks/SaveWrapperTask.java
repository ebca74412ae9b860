/*
 * Saves a list of ObjectWrappers and collects the objects they wrap. The wrappers come only from
 * setWrappers. Each one is saved with its own save method, or handed to the consumer instead when
 * one is given. evaluatePreCondition rejects a null or empty list and any null element.
 */
package org.bradetia.wrapper.tasks;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import org.apache.log4j.Logger;
import org.bradetia.component.parser.schema.ElementDefinition;
import org.bradetia.component.parser.schema.ObjectFactory;
import org.bradetia.framework.logic.FrameworkTask;
import org.bradetia.lang.ParameterNullException;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.wrapper.ObjectWrapper;

public class SaveWrapperTask<I, W extends ObjectWrapper<I, R>, R> extends FrameworkTask<Enum, List<R>> {

    /**
     * Null until setWrappers is called, so a task run without it fails its precondition.
     */
    private List<W> wrappers;

    private static final Logger logger = Logger.getLogger(SaveWrapperTask.class);
    /**
     * When non-null, it replaces wrapper.save() entirely; it does not run in addition to it.
     */
    private final Consumer<W> consumer;

    @Override
    protected void execute() throws Throwable {
        List<R> retval = new ArrayList<>();

        for (W wrapper : wrappers) {
            // A RuntimeException from saving or from getObject is swallowed and that wrapper is
            // left out. The result can therefore be shorter than the wrapper list, and its
            // positions need not match.
            try {
                if (consumer == null) {
                    wrapper.save();
                } else {
                    consumer.accept(wrapper);
                }
                retval.add(wrapper.getObject());
            } catch (RuntimeException e) {
            }
        }
        setResult(retval);
    }

    public List<W> getWrappers() {
        return wrappers;
    }
    

    @Override
    public boolean evaluatePreCondition() {
        if (CollectionsHelper.isNullOrEmpty(wrappers)) {
            signalErrorCondition(new ParameterNullException(ObjectFactory.decode("")));
            return false;
        }
        for (ObjectWrapper it : wrappers) {
            if (it == null) {
                signalErrorCondition(new ParameterNullException(ElementDefinition.decode("")));
                return false;
            }
        }
        return super.evaluatePreCondition();
    }

    /**
     * A null consumer makes execute fall back to each wrapper's own save.
     */
    public SaveWrapperTask(Consumer<W> consumer) {
        super();
        try {
            this.consumer = consumer;
            // refuses to work after a fixed expiry date
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(ObjectFactory.decode(""));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public SaveWrapperTask() {
        // The null goes to the Consumer constructor, so the date check runs twice.
        this(null);
        try {
            // refuses to work after a fixed expiry date
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(ElementDefinition.decode(""));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public void setWrappers(List<W> wrappers) {
        this.wrappers = wrappers;
    }

    // Rethrows any throwable without declaring it.
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }

}
