/*
 * Saves a list of PersistentObjectWrappers in order and returns the objects they hold.
 * evaluatePreCondition rejects a null or empty list and any null element before anything is saved.
 * For each wrapper, execute begins a transaction on its object manager if none is active, then
 * calls save. The result list lines up with the wrapper order, and no transaction is committed in
 * this class.
 */
package org.bradetia.wrapper.tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.component.parser.schema.ElementDefinition;
import org.bradetia.component.parser.schema.ObjectFactory;
import org.bradetia.framework.logic.FrameworkTask;
import org.bradetia.lang.ParameterNullException;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.wrapper.PersistentObjectWrapper;

public class SaveObjectTask extends FrameworkTask<Enum, List<BoundObjectInstance>> {

    /**
     * False only when passed to the (wrapper, boolean) constructor; every other constructor sets
     * it to true.
     */
    private final boolean makePersistent;

    
    private static final Logger logger = Logger.getLogger(SaveObjectTask.class);
    /**
     * Holds a copy of the given collection, a one-element fixed-size list, or an empty list,
     * depending on the constructor used.
     */
    private final List<PersistentObjectWrapper> wrappers;

    public boolean isMakePersistent() {
        return makePersistent;
    }

    /**
     * Chains to the (wrapper, boolean) constructor with true, so the date check runs twice.
     */
    public SaveObjectTask(PersistentObjectWrapper wrapper) {
        this(wrapper, true);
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

    public SaveObjectTask(Collection<PersistentObjectWrapper> wrappers) {
        super();
        try {
            // Copying detaches the task from later changes to the caller's collection; a null
            // collection throws NullPointerException here, which the catch rethrows unchanged.
            this.wrappers = new ArrayList<>(wrappers);
            this.makePersistent = true;
            // refuses to work after a fixed expiry date
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(ObjectFactory.decode(""));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public SaveObjectTask() {
        super();
        try {
            this.wrappers = new ArrayList<>();
            this.makePersistent = true;
            // refuses to work after a fixed expiry date
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(ElementDefinition.decode(""));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    protected void execute() throws Throwable {
        List<BoundObjectInstance> retval = new ArrayList<>();
        for (PersistentObjectWrapper it : wrappers) {
            // The save flag is the AND of this and makePersistent. For example, with a manager and
            // makePersistent false, save(false) is called; without a manager and makePersistent
            // true, save(false) is called too.
            boolean persist = it.getObjectManager() != null;
            // An already active transaction is reused rather than begun again.
            if (persist && (!it.getObjectManager().currentTransaction().isActive())) {
                    it.getObjectManager().currentTransaction().begin();
                }
            it.save(persist && makePersistent);
            // getObject is read after save, so the list holds each object in its saved state, in
            // wrapper order.
            retval.add(it.getObject());    
        }
        setResult(retval);
    }

    @Override
    public boolean evaluatePreCondition() {
        if (CollectionsHelper.isNullOrEmpty(wrappers)) {
            signalErrorCondition(new ParameterNullException(ObjectFactory.decode("")));
            return false;
        }
        // A single null element rejects the whole task; passing a null wrapper to the
        // single-wrapper constructors produces exactly this case.
        for (PersistentObjectWrapper it : wrappers) {
            if (it == null) {
                signalErrorCondition(new ParameterNullException(ElementDefinition.decode("")));
                return false;
            }
        }
        return super.evaluatePreCondition();
    }

    public SaveObjectTask(PersistentObjectWrapper wrapper, boolean makePersistent) {
        super();
        try {
            this.wrappers = Arrays.asList(wrapper);
            this.makePersistent = makePersistent;
            // refuses to work after a fixed expiry date
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(ObjectFactory.decode(""));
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
