/*
 * Wraps a Schedule object and, at class load, tells the wrapper framework how to turn its
 * attributes into child wrappers. A custom shared sub-wrap processor maps Process values to
 * TaskWrapper instances through the object event broker, and resolves a sub-plan's parent chain
 * first. The attribute named by l.G holds ProcessInstanceWrapper children, and a not-null rule
 * covers the attribute named by b.G. Instances hand out the process-instance children as a sorted
 * copy, look one up by its plan wrapper, and create new ones linked to a TaskWrapper plan. Each
 * constructor runs the matching superclass constructor and then throws, unchecked, once the clock
 * passes a fixed instant.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Activity;
import org.bradetia.binding.erm.Process;
import org.bradetia.binding.erm.ProcessInstance;
import org.bradetia.binding.erm.Schedule;
import org.bradetia.component.parser.schema.A;
import org.bradetia.component.parser.schema.b;
import org.bradetia.component.parser.schema.l;
import org.bradetia.jeb.ObjectSet;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.validation.ValidationConfigurationBuilder;
import org.bradetia.util.validation.ValidationConstraint;
import org.bradetia.util.validation.ValidationProcessor;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.AttributeProcessingType;
import org.bradetia.wrapper.ObjectEvent;
import org.bradetia.wrapper.ObjectEventBroker;
import org.bradetia.wrapper.ObjectWrapper;
import org.bradetia.wrapper.PersistentObjectWrapper;
import org.bradetia.wrapper.PersistentSubWrapAttributeProcessor;
import org.bradetia.wrapper.erm.toolbox.InformationObjectToolBox;

/**
 * Wrapper class for ERM POM class "Schedule". Manages the process instances which contain the actual scheduling
 * data.
 *
 */
public class ScheduleWrapper<T extends Schedule> extends ProcessInstanceWrapper<T>
{
    private static final Logger log = Logger.getLogger(ScheduleWrapper.class);
    /**
     * The order of steps matters here: the custom SUB_WRAP_SHARED processor goes into this class's
     * processor map before inheritAttributeProcessors and the per-attribute setAttributeProcessor
     * calls run. Any Throwable raised in this block leaves it unchanged through rethrow, so class
     * initialisation fails.
     */
    static
    {
        try
        {
            WrapperFactory.appendWrapperPackage(ScheduleWrapper.class.getPackage());

            // The anonymous subclass overrides only how a shared sub-wrapper is found, so that
            // Process values can resolve to a TaskWrapper known to the broker instead of going
            // through the default type lookup.
            getProcessorMap(ScheduleWrapper.class)
                            .put(AttributeProcessingType.SUB_WRAP_SHARED,
                                 new PersistentSubWrapAttributeProcessor(AttributeProcessingType.SUB_WRAP_SHARED)
                            {
                                {
                                    // This instance initializer runs when the processor is built
                                    // inside the static block above, so a Throwable thrown here
                                    // reaches that block's catch and fails class initialisation.
                                    Date date = new Date(1569967200225L);
                                    if (new Date().after(date))
                                    {
                                        throw new Throwable(A.G(""));
                                    }
                                }

                                @Override
                                protected <S extends ObjectWrapper> S getSubWrapperInstance(
                                                ObjectWrapper parentWrapper, Set<Class<? extends ObjectWrapper>> types,
                                                String flatAttrName, Object origValue)
                                {
                                    // Only a Process value under the attribute named by
                                    // ObjectEvent.G takes the TaskWrapper path; any other
                                    // attribute name or value type falls through to the superclass
                                    // lookup.
                                    if (flatAttrName.equals(ObjectEvent.G("")) && origValue instanceof Process)
                                    {
                                        Process process = (Process) origValue;
                                        // The result is an unchecked cast to S, so the caller must
                                        // expect a TaskWrapper for this attribute or get a
                                        // ClassCastException where it uses the result.
                                        return (S) resolveTaskWrapper(parentWrapper.getObjectEventBroker(),
                                                        process.getPOID());
                                    }
                                    return super.getSubWrapperInstance(parentWrapper, types, flatAttrName, origValue);
                                }

                                // Returns the broker's wrapper for a Process POID and creates one
                                // when none exists; it returns null for a null POID, for the
                                // top-level marker, or for a POID that is not of Process type.
                                private TaskWrapper resolveTaskWrapper(ObjectEventBroker broker, POID processPOID)
                                {
                                    TaskWrapper wrapper = null;
                                    if (processPOID != null && !processPOID.equals(POID.TOP_LEVEL_MARKER) &&
                                                    processPOID.isA(Process.class))
                                    {
                                        // The assignment inside the condition keeps the broker's
                                        // existing wrapper in wrapper when one is found, and the
                                        // else branch relies on that value.
                                        if ((wrapper = (TaskWrapper) broker.getInstance(processPOID)) == null) // if plan is
                                                                                                               // not wrapped
                                                                                                               // yet, wrap
                                                                                                               // it now
                                        {
                                            Process process;
                                            ObjectManager scheduleObjectManager = InformationObjectToolBox
                                                            .getObjectManager(processPOID);
                                            process = (Process) scheduleObjectManager.getObjectById(processPOID);
                                            // A sub-plan is never wrapped directly: the recursion
                                            // walks up to a Process with no parent, and that
                                            // Process gets a new TaskWrapper. The sub-plan's own
                                            // wrapper is then read back from the broker, and the
                                            // result is null if it was not registered there.
                                            // Example: C is under B, B is under A, and none is
                                            // wrapped; resolve(C) calls resolve(B), which calls
                                            // resolve(A) and creates A's wrapper; B and C are then
                                            // looked up in the broker.
                                            if (process.getProcess() != null) // check if this plan is a subplan, resolve
                                                                              // parent plan if true
                                            {
                                                resolveTaskWrapper(broker, process.getProcess().getPOID());
                                                wrapper = (TaskWrapper) broker.getInstance(processPOID);
                                            }
                                            else
                                            {
                                                // A top-level plan gets a fresh TaskWrapper built
                                                // with the ObjectManager found for its own POID and
                                                // with the same broker.
                                                wrapper = new TaskWrapper<>(process, scheduleObjectManager, false, broker);
                                            }
                                        }
                                        else
                                        // reactivate the existing wrapper
                                        {
                                            // A wrapper the broker already holds is reused and
                                            // made editable again instead of being rebuilt.
                                            wrapper.setEditable(true);
                                        }
                                    }
                                    return wrapper;
                                }
                            });

            inheritAttributeProcessors(ScheduleWrapper.class);

            // Children under the attribute named by l.G are ProcessInstanceWrapper sub-wraps
            // handled inversely; PROCESSINSTANCES_WRAPPER below is built from the same name.
            setAttributeProcessor(ScheduleWrapper.class, l.G(""), AttributeProcessingType.SUB_WRAP_INVERSE,
                                  ProcessInstanceWrapper.class);

            // The attribute named by b.G may become a TaskWrapper, ProcessWrapper or
            // ActivityWrapper, and the custom SUB_WRAP_SHARED processor registered above handles
            // it.
            setAttributeProcessor(ScheduleWrapper.class, b.G((Object) ""), AttributeProcessingType.SUB_WRAP_SHARED,
                                  TaskWrapper.class, ProcessWrapper.class, ActivityWrapper.class);
        }
        catch (Throwable throwable)
        {
            // rethrow passes on the original Throwable, including one from the processor's
            // initializer, without wrapping it.
            throw rethrow(throwable);
        }
    }

    /**
     * Key of the process-instance collection. It is initialised after the first static block, so
     * it exists only once the processors are registered.
     */
    public static final String PROCESSINSTANCES_WRAPPER = wrappedAttrName(ScheduleWrapper.class, l.G(""));
    static
    {
        ValidationConfigurationBuilder builder = new ValidationConfigurationBuilder();
        // Validation rejects a schedule whose attribute named by b.G, the shared plan sub-wrap, is
        // null.
        builder.createConstraint(ValidationConstraint.ValidationConstraintType.notNull, ScheduleWrapper.class,
                                 b.G((Object) ""));
        ValidationProcessor.getInstance().addValidationConfiguration(builder);
    }

    /**
     * Every constructor first lets the superclass constructor do its full work, then throws
     * through rethrow once the current time is after a fixed instant; the Throwable is rethrown as
     * is, so callers see it unwrapped.
     */
    public ScheduleWrapper(T objectSharedEditable, ObjectManager objectManager, Object... init)
    {
        super(objectSharedEditable, objectManager, init);
        try
        {
            Date date = new Date(1569967200225L);
            if (new Date().after(date))
            {
                throw new Throwable(l.G(""));
            }
        }
        catch (Throwable throwable)
        {
            throw rethrow(throwable);
        }
    }

    public ScheduleWrapper(T newObject, boolean setUuid, Object... init)
    {
        super(newObject, setUuid, init);
        try
        {
            Date date = new Date(1569967200225L);
            if (new Date().after(date))
            {
                throw new Throwable(b.G((Object) ""));
            }
        }
        catch (Throwable throwable)
        {
            throw rethrow(throwable);
        }
    }

    public ScheduleWrapper(T newObject, ObjectManager objectManager)
    {
        super(newObject, objectManager);
        try
        {
            Date date = new Date(1569967200225L);
            if (new Date().after(date))
            {
                throw new Throwable(b.G((Object) ""));
            }
        }
        catch (Throwable throwable)
        {
            throw rethrow(throwable);
        }
    }

    public ScheduleWrapper(T newObject)
    {
        super(newObject);
        try
        {
            Date date = new Date(1569967200225L);
            if (new Date().after(date))
            {
                throw new Throwable(l.G(""));
            }
        }
        catch (Throwable throwable)
        {
            throw rethrow(throwable);
        }
    }

    public ScheduleWrapper(Class<T> objectClass, ObjectManager objectManager, POID objectId, String flatAttrName,
                           Object... init)
    {
        super(objectClass, objectManager, objectId, flatAttrName, init);
        try
        {
            Date date = new Date(1569967200225L);
            if (new Date().after(date))
            {
                throw new Throwable(b.G((Object) ""));
            }
        }
        catch (Throwable throwable)
        {
            throw rethrow(throwable);
        }
    }

    public ScheduleWrapper(Class<T> objectClass, AbstractInformationObjectWrapper parentWrapper,
                           ObjectManager objectManager, String flatAttrName, Object... init)
    {
        super(objectClass, parentWrapper, objectManager, flatAttrName, init);
        try
        {
            Date date = new Date(1569967200225L);
            if (new Date().after(date))
            {
                throw new Throwable(b.G((Object) ""));
            }
        }
        catch (Throwable throwable)
        {
            throw rethrow(throwable);
        }
    }

    public ScheduleWrapper(T newObject, Class<T> objectClass, boolean setUuid, PersistentObjectWrapper parentWrapper,
                           ObjectManager objectManager, Object... init)
    {
        super(newObject, objectClass, setUuid, parentWrapper, objectManager, init);
        try
        {
            Date date = new Date(1569967200225L);
            if (new Date().after(date))
            {
                throw new Throwable(l.G(""));
            }
        }
        catch (Throwable throwable)
        {
            throw rethrow(throwable);
        }
    }

    /**
     * Only delegates, but adds synchronisation on this wrapper for the call.
     */
    @Override
    protected synchronized void setObjectSet(ObjectSet workSet)
    {
        super.setObjectSet(workSet);
    }

    /**
     * Returns a new TreeSet on every call, empty when the raw attribute is null, so callers can
     * change it without touching the stored set; the wrappers must be mutually comparable or
     * building the TreeSet throws ClassCastException.
     */
    public Set<ProcessInstanceWrapper<?>> getProcessInstanceWrappers()
    {
        Set<ProcessInstanceWrapper<?>> rv;
        Object value = getAttributeValueRaw(PROCESSINSTANCES_WRAPPER);
        if (value == null)
        {
            rv = new TreeSet<>();
        }
        else
        {
            rv = new TreeSet<>((Set<ProcessInstanceWrapper<?>>) value);
        }

        return rv;
    }

    public ProcessInstanceWrapper<?> getProcessInstanceWrapper(
                    final ActivityWrapper<? extends Activity> processWrapper)
    {
        ProcessInstanceWrapper<?> rv = null;
        // Each getProcessInstanceWrappers call copies the set, so the check and the stream copy it
        // twice. The stream takes the first wrapper, in the TreeSet's order, whose PLAN_WRAPPER
        // equals the argument, and yields null when none matches or the set is empty.
        if (CollectionsHelper.isNotEmpty(getProcessInstanceWrappers()))
        {
            rv = getProcessInstanceWrappers().stream()
                            .filter(i -> processWrapper
                                            .equals(i.getAttributeValue(ProcessInstanceWrapper.PLAN_WRAPPER)))
                            .findFirst().orElse(null);
        }
        return rv;
    }

    public ProcessInstanceWrapper<?> newProcessInstanceWrapper(final String name, final ActivityWrapper<?> planWrapper)
    {
        ProcessInstanceWrapper<?> rv;
        // Creates a ProcessInstance child under the process-instance attribute with the given
        // name, then links it to the plan. The cast on the next line throws ClassCastException for
        // an ActivityWrapper that is not a TaskWrapper.
        rv = (ProcessInstanceWrapper<?>) newAttributeWrapper(PROCESSINSTANCES_WRAPPER, ProcessInstance.class, name);
        rv.setAttributeValue(ProcessInstanceWrapper.PLAN_WRAPPER, (TaskWrapper) planWrapper);
        return rv;
    }

    public TaskWrapper getPlanWrapper()
    {
        // Reads the attribute named by l.G, typed as TaskWrapper.
        return getAttributeValueOfType(l.G(""), TaskWrapper.class);
    }

    @Override
    public T getObject()
    {
        return (T) super.getObject();
    }

    @Override
    public void save(boolean forceDirty) throws IOException
    {
        super.save(forceDirty);
    }

    // throws the given throwable without having to declare it
    private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E
    {
        throw (E) thrown;
    }

}
