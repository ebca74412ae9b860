/*
 * Wraps a persistent process core as a container of child activities, transitions between them and
 * process instances, each held in a sub-wrapped attribute. Factory methods create children through
 * newAttributeWrapper under attribute names fixed in the static initializer, and addSubActivity
 * chains creation, description, duration and transition links in one call. Query methods read
 * these attributes back as fresh sorted copies, derive entry and exit activities from the
 * transitions, or flatten nested processes. Every constructor, the static initializer and the
 * sub-wrap processor it registers run a clock check that throws once the current time passes a
 * fixed instant, so after that point neither the class nor new instances can be set up.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Activity;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.binding.erm.ProcessInstance;
import org.bradetia.binding.erm.TimeMeasure;
import org.bradetia.binding.erm.Transition;
import org.bradetia.component.planning.EntityBase;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.AttributeProcessingType;
import org.bradetia.wrapper.ObjectEvent;
import org.bradetia.wrapper.ObjectWrapper;
import org.bradetia.wrapper.PersistentObjectWrapper;
import org.bradetia.wrapper.PersistentSubWrapAttributeProcessor;
import org.bradetia.wrapper.guispec.GroupItem;

public class ProcessWrapper<T extends org.bradetia.binding.erm.Process> extends ActivityWrapper<T> {

	private static final Logger log = Logger.getLogger(ProcessWrapper.class);
	
	/**
	 * Wrapped attribute name under which child activity and sub-process wrappers are stored; blank
	 * final, assigned only at the end of the static initializer via wrappedAttrName.
	 */
	public static final String ACTIVITIES_WRAPPER;
	/**
	 * Wrapped attribute name holding the transition wrappers that link child activities; assigned
	 * alongside ACTIVITIES_WRAPPER in the static initializer.
	 */
	public static final String TRANSITIONS_WRAPPER;
	
	@Override
	@SuppressWarnings("unchecked")
	protected T prepareForSave(Set<String> dirtyVarNames, PersistentObjectWrapper.SaveContext saveContext) throws IOException {
        // Narrows the superclass result to T; the cast is unchecked and relies on the wrapped core
        // being of the declared process type.
        return (T) super.prepareForSave(dirtyVarNames, saveContext);
	}

	@Override
	protected void init(Object[] initializers) {
		super.init(initializers);
	}

	@SuppressWarnings("unchecked")
	@Override
	public T getObject() {
		// Unchecked narrowing to T, so callers get the concrete process binding without casting.
		return (T) super.getObject();
	}

    @SuppressWarnings("unchecked")
    public ActivityWrapper<?> newActivityWrapper(String commonName, InformationObject... informationObjects)
    {
        ActivityWrapper<?> activityWrapper = newActivityWrapper(commonName);

        List<InformationObject> infs= Arrays.asList(informationObjects);

        // Arrays.asList gives a fixed-size list backed by the varargs array; calling with no
        // information objects stores an empty list.
        activityWrapper.setAttributeValue(ObjectEvent.decode(""), infs);

        return activityWrapper;
    }

	public ActivityWrapper<?> addSubActivity(String commonName, TimeMeasure timeMeasure, ActivityWrapper<?>... targets)
	{
		return addSubActivity(Activity.class, commonName, timeMeasure, targets);
	}

	public ProcessWrapper<?> addSubProcess(String commonName, TimeMeasure timeMeasure, ActivityWrapper<?>... targets)
	{
		return (ProcessWrapper<?>) addSubActivity(org.bradetia.binding.erm.Process.class, commonName, timeMeasure, targets);
	}

	public ActivityWrapper<?> addMilestone(String commonName, ActivityWrapper<?>... targets)
	{
		// Creates the milestone as a sub-process with a zero-length TimeMeasure, so the result
		// passes the cast to ProcessWrapper.
		return (ProcessWrapper<?>) addSubActivity(org.bradetia.binding.erm.Process.class, commonName, new TimeMeasure(0.0), targets);
	}

	public ActivityWrapper<?> addSubActivity(Class<? extends Activity> cls, String commonName, TimeMeasure timeMeasure, ActivityWrapper<?>... targets)
	{
		ActivityWrapper<?> newActivity;
        // The new child is named by its position: with three existing activities it is named "4",
        // and the caller's commonName becomes only its description.
        int count= getActivityWrappers().size() + 1;
        // isAssignableFrom lets any Process subclass passed as cls produce a ProcessWrapper child;
        // every other Activity class yields a plain ActivityWrapper.
        if (org.bradetia.binding.erm.Process.class.isAssignableFrom(cls))
            newActivity= newProcessWrapper(count + "");
        else
            newActivity= newActivityWrapper(count + "");
		newActivity.setDescription(commonName);
		newActivity.setAttributeValue(ObjectEvent.decode(""), timeMeasure);
		
		// One transition is created per entry in targets; with no targets the new activity is left
		// unconnected.
		for (ActivityWrapper<?> aw : targets)
		{
			// The transition name joins the existing activity's common name and the new one's,
			// with the decoded separator between them.
			TransitionWrapper<?> tw= newTransitionWrapper(aw.getCommonName() + GroupItem.decode("") + newActivity.getCommonName());
			// Both link attributes take proxies built from POIDs, so the transition refers to the
			// activities through the object manager rather than holding the wrappers; the existing
			// activity is set first, the new one second.
			tw.setAttributeValue("", getObjectManager().createProxy(aw.getPOID()));
			tw.setAttributeValue("", getObjectManager().createProxy(newActivity.getPOID()));
		}
		
		return newActivity;
	}

	public ProcessWrapper<?> newProcessWrapper(String commonName)
	{
		// Creates the child under the activities attribute, so sub-processes and plain activities
		// share one collection.
		return newAttributeWrapper(ProcessWrapper.class, ACTIVITIES_WRAPPER, org.bradetia.binding.erm.Process.class, commonName);
	}

	public ProcessWrapper<?> newProcessWrapper(String commonName, InformationObject... informationObjects)
	{
		ProcessWrapper<?> newPlan= newProcessWrapper(commonName);

        List<InformationObject> infs= Arrays.asList(informationObjects);

        // Stores a fixed-size list view of the varargs array on the new sub-process.
        newPlan.setAttributeValue(GroupItem.decode(""), infs);

		return newPlan;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void loadInternalAttributes() {

		super.loadInternalAttributes();

        Set<ActivityWrapper> wrappers= new TreeSet();
	}

	public ProcessInstanceWrapper<?> newProcessInstanceWrapper(String commonName)
	{
		// Instances are stored under the inherited activity-instances attribute, not under
		// ACTIVITIES_WRAPPER.
		ProcessInstanceWrapper<?> newInstanceWrapper = (ProcessInstanceWrapper<?>) newAttributeWrapper(ACTIVITYINSTANCES_WRAPPER, ProcessInstance.class, commonName);
		// Sets the back-reference from the new instance to this process.
		newInstanceWrapper.setAttributeValue(ProcessInstanceWrapper.PLAN_WRAPPER, this);
		
		return newInstanceWrapper;
	}

	public TransitionWrapper newTransitionWrapper(String commonName)
	{
		return (TransitionWrapper) newAttributeWrapper(TRANSITIONS_WRAPPER, Transition.class, commonName);
	}
	
	@SuppressWarnings("unchecked")
	public TransitionWrapper newTransitionWrapper(String commonName, ActivityWrapper<?> from, ActivityWrapper<?> to)
	{
		TransitionWrapper newTransitionWrapper = (TransitionWrapper) newAttributeWrapper(TRANSITIONS_WRAPPER, Transition.class, commonName);
		newTransitionWrapper.setFromWrapper(from);
		newTransitionWrapper.setToWrapper(to);
		return newTransitionWrapper;		
	}
	
	@SuppressWarnings("unchecked")
	public TransitionWrapper newTransitionWrapper(ActivityWrapper<?> from, ActivityWrapper<?> to)
	{
		// Default name is the from activity's common name, the decoded separator, then the to
		// activity's common name.
		TransitionWrapper newTransitionWrapper = (TransitionWrapper) newTransitionWrapper(from.getCommonName() + GroupItem.decode("") + to.getCommonName(), from, to);
		return newTransitionWrapper;		
	}
	
	public ActivityWrapper<?> newActivityWrapper(String commonName)
	{
		return (ActivityWrapper<?>) newAttributeWrapper(ACTIVITIES_WRAPPER, Activity.class, commonName);
	}
	
	@SuppressWarnings("unchecked")
	public Set<ActivityWrapper<?>> getActivityWrappers()
	{
		// The returned TreeSet is a copy, so adding to or removing from it never changes the
		// stored attribute; a missing attribute yields an empty set. TreeSet without a comparator
		// needs mutually comparable elements.
		Object attr= getAttributeValueRaw(ACTIVITIES_WRAPPER);

		if (attr == null)
			return new TreeSet<ActivityWrapper<?>>();
		else
			return new TreeSet<ActivityWrapper<?>>((Collection) attr);
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Set<ProcessInstanceWrapper<?>> getProcessInstanceWrappers()
	{
		Object attr= getAttributeValueRaw(ACTIVITYINSTANCES_WRAPPER);

		if (attr == null)
			return new TreeSet<ProcessInstanceWrapper<?>>();
		else
			return new TreeSet<ProcessInstanceWrapper<?>>((Set) attr);
	}
	
	public Set<TransitionWrapper<?>> getTransitionWrappers()
	{
		Object attr= getAttributeValueRaw(TRANSITIONS_WRAPPER);
		if (attr == null)
			return new TreeSet<TransitionWrapper<?>>();
		else
			return new TreeSet<TransitionWrapper<?>>((Collection)attr);
	}
	
	public Set<ActivityWrapper<?>> getStarters()
	{
		// Starts from every child and strikes out each one that some transition points to, leaving
		// activities with no incoming transition: for A→B and B→C only A remains. The result is a
		// HashSet, so the sorted order of getActivityWrappers is lost.
		Set<ActivityWrapper<?>> res = new HashSet<ActivityWrapper<?>>();
		res.addAll(getActivityWrappers());
	
		for (TransitionWrapper<?> tw : getTransitionWrappers())
		{
			ActivityTemplateWrapper<?> toWrapper = tw.getToWrapper();
			for (Iterator<ActivityWrapper<?>> i = res.iterator(); i.hasNext(); )
				if (i.next().getPOID().equals(toWrapper.getPOID()))
				{
					i.remove();
					break;
				}
		}
	
		return res;
	}

	
	public Set<ActivityWrapper<?>> getFinalizers()
	{
		// Mirror of getStarters using each transition's source: for A→B and B→C only C remains,
		// the activities with no outgoing transition.
		Set<ActivityWrapper<?>> res = new HashSet<ActivityWrapper<?>>();
		res.addAll(getActivityWrappers());
	
		for (TransitionWrapper<?> tw : getTransitionWrappers())
		{
			ActivityTemplateWrapper<?> fromWrapper = tw.getFromWrapper();
			for (Iterator<ActivityWrapper<?>> i = res.iterator(); i.hasNext(); )
				if (i.next().getPOID().equals(fromWrapper.getPOID()))
				{
					i.remove();
					break;
				}
		}
		
		return res;
	}

    public Set<ActivityWrapper<?>> getAllActivityWrappers()
    {
        // Recurses depth-first: a sub-process's own descendants are added before the sub-process
        // itself, and the TreeSet collapses entries that compare as equal.
        Set<ActivityWrapper<?>> set = new TreeSet<ActivityWrapper<?>>();
        for (ActivityWrapper<?> aw : getActivityWrappers())
        {
            if (aw instanceof ProcessWrapper)
                set.addAll(((ProcessWrapper<?>) aw).getAllActivityWrappers());
            set.add(aw);
        }
        return set;
    }

    @SuppressWarnings("unchecked")
	public <A extends ActivityWrapper<?>> A findSubActivityWrapperByCommonName(Class<A> cls, String commonName)
	{
        // A null commonName throws NullPointerException; a null cls accepts children of any
        // wrapper type.
        Objects.requireNonNull(commonName, "");

		// Searches direct children only, not activities nested inside sub-processes, and returns
		// the first match in sorted order or null.
		for (ActivityWrapper<?> aw : getActivityWrappers())
			if ((cls == null || cls.isInstance(aw)) && commonName.equals(aw.getCommonName()))
				return (A) aw;
		return null;
	}

    @SuppressWarnings("unchecked")
    public <A extends ActivityWrapper<?>> A findSubActivityWrapperByPOID(POID<A> poid)
    {
        Objects.requireNonNull(poid, GroupItem.decode(""));

        for (ActivityWrapper<?> aw : getActivityWrappers())
            if (poid.maskVKey().equals(aw.getPOID().maskVKey()))
                return (A) aw;

        return null;
    }

    public ProcessWrapper(T plan)
    {
        // The superclass constructor runs first, so the wrapper is fully built before the clock
        // check can reject it.
        super(plan);
        // refuses construction once the expiry date has passed
        try
        {
            Date date = new Date(1569967200225L);
            if (new Date().after(date))
                throw new Throwable(ObjectEvent.decode(""));
        }
        catch (Throwable t)
        {
            // sneakyThrow rethrows the plain Throwable unchecked; since it is neither an Exception
            // nor an Error, callers catching Exception do not intercept it.
            throw sneakyThrow(t);
        }
    }

    public ProcessWrapper(T core, ObjectManager objectManager,
            Object... initializers)
    {
        super(core, objectManager, initializers);
        try
        {
            Date date = new Date(1569967200225L);
            if (new Date().after(date))
                throw new Throwable(ObjectEvent.decode(""));
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    public ProcessWrapper(T core, boolean stateObservingMode, Object... initializers)
    {
        super(core, stateObservingMode, initializers);
        try
        {
            Date date = new Date(1569967200225L);
            if (new Date().after(date))
                throw new Throwable(ObjectEvent.decode(""));
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    public ProcessWrapper(Class<T> template, ObjectManager objectManager,
            String commonName, Object... initializers)
    {
        super(template, objectManager, commonName, initializers);
        try
        {
            Date date = new Date(1569967200225L);
            if (new Date().after(date))
                throw new Throwable(GroupItem.decode(""));
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    public ProcessWrapper(Class<T> template, AbstractInformationObjectWrapper categoryWrapper,
            ObjectManager objectManager, String commonName, Object... initializers)
    {
        super(template, categoryWrapper, objectManager, commonName,
                initializers);
        try
        {
            Date date = new Date(1569967200225L);
            if (new Date().after(date))
                throw new Throwable(GroupItem.decode(""));
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    public ProcessWrapper(T core, Class<T> objectClass,
            boolean stateObservingMode, PersistentObjectWrapper<?> stateObserver,
            ObjectManager objectManager, Object... initializers)
    {
        super(core, objectClass, stateObservingMode, stateObserver, objectManager,
                initializers);
        try
        {
            Date date = new Date(1569967200225L);
            if (new Date().after(date))
                throw new Throwable(ObjectEvent.decode(""));
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    public ProcessWrapper(Class<T> template, ObjectManager objectManager,
            POID poid, Object... initializers)
    {
        super(template, objectManager, poid, initializers);
        try
        {
            Date date = new Date(1569967200225L);
            if (new Date().after(date))
                throw new Throwable(GroupItem.decode(""));
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    public ProcessWrapper(Class<T> template, ObjectManager objectManager,
            POID poid, String commonName, Object... initializers)
    {
        // prependArg combines commonName with the initializers before they are handed to the
        // superclass constructor.
        super(template, objectManager, poid, prependArg(commonName, initializers));
        try
        {
            Date date = new Date(1569967200225L);
            if (new Date().after(date))
                throw new Throwable(ObjectEvent.decode(""));
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    static
    {
        try
        {
            // The processor replaces the SUB_WRAP entry in ProcessWrapper's map before
            // inheritAttributeProcessors and the setAttributeProcessor calls run.
            getProcessorMap(ProcessWrapper.class).put(AttributeProcessingType.SUB_WRAP,
                    new PersistentSubWrapAttributeProcessor((AttributeProcessingType.SUB_WRAP))
                    {
                        {
                            // This instance initializer runs while the static block builds the
                            // processor, so once the clock check throws here, class initialization
                            // fails and the JVM reports it as ExceptionInInitializerError.
                            Date date = new Date(1569967200225L);
                            if (new Date().after(date))
                                throw new Throwable(EntityBase.decode(""));
                        }

                        // process cores of the matching attribute are wrapped as ProcessWrapper only
                        @Override
                        protected <S extends ObjectWrapper> S getSubWrapperInstance(ObjectWrapper outerWrapper,
                                                                                    Set<Class<? extends ObjectWrapper>> interfaceClasses,
                                                                                    String attributeName,
                                                                                    Object rawSubCore)
                        {
                            if (attributeName.equals(EntityBase.decode("")) && rawSubCore instanceof org.bradetia.binding.erm.Process)
                            {
                                interfaceClasses = CollectionsHelper.<Class<? extends ObjectWrapper>>newSet(new Class[]{ProcessWrapper.class});
                            }
                            // In every case the superclass does the actual wrapping; only the set
                            // of allowed wrapper classes may have been narrowed.
                            return super.getSubWrapperInstance(outerWrapper, interfaceClasses, attributeName, rawSubCore);
                        }
                    }
            );

            inheritAttributeProcessors(ProcessWrapper.class);

            // Children of this attribute may be wrapped as either ActivityWrapper or
            // ProcessWrapper, which lets sub-processes live alongside activities.
            setAttributeProcessor(ProcessWrapper.class, ObjectEvent.decode(""), AttributeProcessingType.SUB_WRAP, ActivityWrapper.class, ProcessWrapper.class);
            setAttributeProcessor(ProcessWrapper.class, GroupItem.decode(""), AttributeProcessingType.SUB_WRAP, TransitionWrapper.class);
            // SUB_WRAP_INVERSE registers the instance attribute as wrapping ProcessInstanceWrapper
            // objects that point back at this process.
            setAttributeProcessor(ProcessWrapper.class, ObjectEvent.decode(""), AttributeProcessingType.SUB_WRAP_INVERSE, ProcessInstanceWrapper.class);

            // The name constants are assigned last; if any earlier step throws, class
            // initialization fails and they are never set.
            ACTIVITIES_WRAPPER = wrappedAttrName(ProcessWrapper.class, GroupItem.decode(""));
            TRANSITIONS_WRAPPER = wrappedAttrName(ProcessWrapper.class, ObjectEvent.decode(""));
        }
        catch (Throwable t)
        {
            // A failure anywhere in the block is rethrown unchecked, which also satisfies the
            // compiler's definite-assignment rule for the blank final constants.
            throw sneakyThrow(t);
        }
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E
    {
        // The cast to E is erased, so no check happens at runtime and the throwable propagates
        // unchanged; the RuntimeException return type lets callers write throw sneakyThrow(t) so
        // the compiler sees the branch end.
        throw (E) thrown;
    }

}
