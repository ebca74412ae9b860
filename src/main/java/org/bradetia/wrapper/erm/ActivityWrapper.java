/*
 * Extends the activity template wrapper with the graph view of an activity inside a process. The
 * parent wrapper is treated as a ProcessWrapper. Incoming and outgoing transitions, predecessors
 * and successors are all found by scanning that process's transitions and matching POIDs. Four
 * reserved names expose these sets as read-only virtual attributes through getAttributeValue,
 * isDefined and setAttributeValue. The static block registers shared sub-wrapping for two
 * attributes, and activity instances are created as sub-wrappers that point back to this activity.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import javax.measure.unit.SI;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Activity;
import org.bradetia.binding.erm.ActivityInstance;
import org.bradetia.binding.erm.TimeMeasure;
import org.bradetia.component.generator.shape3d.NormalData;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.validation.ValidationType;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.AttributeProcessingType;
import org.bradetia.wrapper.PersistentObjectWrapper;
import org.bradetia.wrapper.utils.DefaultParameterComparator;

public class ActivityWrapper<T extends Activity> extends ActivityTemplateWrapper<T> {
	private static final Logger log = Logger.getLogger( ActivityWrapper.class );

    /**
     * The four $-prefixed names are never stored: getAttributeValue computes them, isDefined
     * reports them as defined, and setAttributeValue rejects them.
     */
    public static final String PREDECESSORS_WRAPPER = "$predecessors";
    public static final String SUCCESSORS_WRAPPER = "$successors"; 
	/**
	 * These are blank finals, so the static block must assign each of them exactly once, using
	 * wrappedAttrName.
	 */
	public static final String MATERIALS_WRAPPER;
	public static final String PARTS_WRAPPER;
	public static final String INCOMING_TRANSITIONS_WRAPPER = "$incomingTransitions";
	public static final String OUTGOING_TRANSITIONS_WRAPPER = "$outgoingTransitions";

	public ActivityWrapper(Class<T> ccn, ObjectManager om, String name, Object... arguments) {
		// A new activity gets a null POID; the name and arguments go to the superclass unchanged.
		super(ccn, om,
				(POID) null,
				name,
				arguments);
		// refuses to create instances once the built-in expiry date has passed
		try {
			// This is the same expiry check that every constructor here runs, and it only runs
			// after super(...) has finished.
			if (new Date().after(new Date(1569967200225L))) {
				throw new Throwable(NormalData.decode(""));
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	public ActivityWrapper(Class<T> ccn, ObjectManager om, POID poid, String name, Object... arguments) {
		super(ccn, om, poid, name, arguments);
		try {
			if (new Date().after(new Date(1569967200225L))) {
				throw new Throwable(DefaultParameterComparator.decode(""));
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	public ActivityWrapper(Class<T> ccn, AbstractInformationObjectWrapper parentWrapper, ObjectManager om, String name, Object... arguments) {
		super(ccn, parentWrapper, om, name, arguments);
		try {
			if (new Date().after(new Date(1569967200225L))) {
				throw new Throwable(DefaultParameterComparator.decode(""));
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	public ActivityWrapper(T activity, boolean resolveLinks, Object... arguments) {
		super(activity, resolveLinks, arguments);
		try {
			if (new Date().after(new Date(1569967200225L))) {
				throw new Throwable(NormalData.decode(""));
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	public ActivityWrapper(T activity) {
		super(activity);
		try {
			if (new Date().after(new Date(1569967200225L))) {
				throw new Throwable(DefaultParameterComparator.decode(""));
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	public ActivityWrapper(T activity, ObjectManager om, Object... arguments) {
		super(activity, om, arguments);
		try {
			if (new Date().after(new Date(1569967200225L))) {
				throw new Throwable(DefaultParameterComparator.decode(""));
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	static {	
		// Processors are inherited first. The two calls that follow then register SUB_WRAP_SHARED
		// handling, wrapping the values of those attributes in StockOrRawMaterialWrapper and
		// PartWrapper respectively.
		inheritAttributeProcessors(ActivityWrapper.class);
		setAttributeProcessor(ActivityWrapper.class, NormalData.decode(""), AttributeProcessingType.SUB_WRAP_SHARED, StockOrRawMaterialWrapper.class);	
	    setAttributeProcessor(ActivityWrapper.class, DefaultParameterComparator.decode(""), AttributeProcessingType.SUB_WRAP_SHARED, PartWrapper.class);	
		// The wrapped-attribute names are derived from the same decode results that were used to
		// register the processors above.
		MATERIALS_WRAPPER = wrappedAttrName(ActivityWrapper.class, NormalData.decode(""));
		PARTS_WRAPPER = wrappedAttrName(ActivityWrapper.class, DefaultParameterComparator.decode(""));
	}

	public boolean isMilestone() {
		TimeMeasure duration;
		// A null duration is not a milestone. Otherwise the duration is converted to seconds and
		// compared with 1e-6, so 0 s gives true while 0.5 ms (0.0005 s) gives false.
		return ((duration = getDuration()) != null && duration.to(SI.SECOND).doubleValue() < 1e-6);
	}

	public TimeMeasure getDuration() {
		return getAttributeValueOfType(NormalData.decode(""), TimeMeasure.class);
	}

	public void setDuration(TimeMeasure duration) {
		setAttributeValue(NormalData.decode(""), duration);
	}

    public ProcessWrapper<?> getProcessWrapper() {
        // The cast assumes the parent is a ProcessWrapper; any other parent type throws
        // ClassCastException. A null parent returns null, which the transition methods treat as
        // having no transitions.
        return (ProcessWrapper) getParentWrapper();
    }

	/**
	 * Builds a new set on each call. A transition counts as incoming when its target has this
	 * activity's POID and it has a non-null source, so half-connected transitions are left out.
	 */
	public Set<TransitionWrapper<?>> getIncomingTransitionWrappers() {
		ProcessWrapper<?> procWr;
		Set<TransitionWrapper<?>> rc = new HashSet<TransitionWrapper<?>>();
		if ((procWr = getProcessWrapper()) == null) {
			return rc;
		}
		for (TransitionWrapper transWr: procWr.getTransitionWrappers()) {
			// POIDs are compared with equals, so a different wrapper instance for the same
			// persistent object still matches.
			if (transWr.getToWrapper() != null && getPOID().equals(transWr.getToWrapper().getPOID()) && transWr.getFromWrapper() != null)
				rc.add(transWr);
		}
		return rc;
	}

	public Set<TransitionWrapper<?>> getOutgoingTransitionWrappers() {
		ProcessWrapper<?> procWr;
		Set<TransitionWrapper<?>> rc = new HashSet<TransitionWrapper<?>>();
		if ((procWr = getProcessWrapper()) == null) {
			return rc;
		}
		// This mirrors the incoming case: the source must carry this POID and the target must be
		// non-null.
		for (TransitionWrapper transWr: procWr.getTransitionWrappers()) {
			if (transWr.getFromWrapper() != null && getPOID().equals(transWr.getFromWrapper().getPOID()) && transWr.getToWrapper() != null)
				rc.add(transWr);
		}
		return rc;
	}

	public Set<ActivityWrapper<?>> getPredecessorWrappers() {
		Set<ActivityWrapper<?>> rc = new HashSet<ActivityWrapper<?>>();
		for (TransitionWrapper transWr: getIncomingTransitionWrappers()) {
			// The cast requires every transition source to be an ActivityWrapper. The HashSet
			// merges equal sources that are reached through several transitions.
			rc.add((ActivityWrapper<?>) transWr.getFromWrapper());
		}
		return rc;
	}

	public Set<ActivityWrapper<?>> getSuccessorWrappers() {
		Set<ActivityWrapper<?>> rc = new HashSet<ActivityWrapper<?>>();
		for (TransitionWrapper transWr: getOutgoingTransitionWrappers()) {
			rc.add((ActivityWrapper<?>) transWr.getToWrapper());
		}
		return rc;
	}

	public Set<ActivityInstanceWrapper<?>> getActivityInstanceWrappers() {
		Object invWraps;
		// Reads the stored value raw. Null means there are no instances yet and yields an empty
		// set. Otherwise the result is a TreeSet copy in natural ordering, so the elements must be
		// Comparable, and changes to the copy leave the stored set untouched.
		if ((invWraps = this.getAttributeValueRaw(ACTIVITYINSTANCES_WRAPPER)) == null) {
			return new TreeSet<ActivityInstanceWrapper<?>>();
		}
		return new TreeSet<ActivityInstanceWrapper<?>>((Set<ActivityInstanceWrapper<?>>) invWraps);
	}
	public ActivityInstanceWrapper newActivityInstanceWrapper(final String name) {
		// Creates the instance as a sub-wrapper under ACTIVITYINSTANCES_WRAPPER, with the name as
		// its only argument, and then sets its PLAN_WRAPPER attribute to this activity.
		ActivityInstanceWrapper actInstWr = (ActivityInstanceWrapper) newAttributeWrapper(ACTIVITYINSTANCES_WRAPPER, ActivityInstance.class, new Object[]{name});
		actInstWr.setAttributeValue(ActivityInstanceWrapper.PLAN_WRAPPER, this);
		return actInstWr;
	}

	public ActivityWrapper(Class<T> ccn, ObjectManager om, POID poid, Object... args) {
		super(ccn, om, poid, args);
		try {
			if (new Date().after(new Date(1569967200225L))) {
				throw new Throwable(NormalData.decode(""));
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	public Object getAttributeValue(final String attributeName) {
		// attributeName must not be null, because equals is called on it before any delegation;
		// names other than the four reserved ones go to the superclass.
		if (attributeName.equals(PREDECESSORS_WRAPPER)) {
			return getPredecessorWrappers();
		} else if (attributeName.equals(SUCCESSORS_WRAPPER)) {
			return getSuccessorWrappers();
		} else if (attributeName.equals(INCOMING_TRANSITIONS_WRAPPER)) {
			return getIncomingTransitionWrappers();
		} else if (attributeName.equals(OUTGOING_TRANSITIONS_WRAPPER)) {
			return getOutgoingTransitionWrappers();
		} else {
			return super.getAttributeValue(attributeName);
		}
	}

	public ActivityWrapper(T activity, Class<T> ccn, boolean resolveLinks, PersistentObjectWrapper parent, ObjectManager om, Object... args) {
		super(activity, ccn, resolveLinks, parent, om, args);
		try {
			if (new Date().after(new Date(1569967200225L))) {
				throw new Throwable(DefaultParameterComparator.decode(""));
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	public boolean setAttributeValue(String attributeName, Object value, boolean immediately, ValidationType validationStatus) {
		// The reserved names are computed from transitions, so setting one throws
		// IllegalArgumentException with the name appended to the message.
		if (attributeName.equals(PREDECESSORS_WRAPPER) || attributeName.equals(SUCCESSORS_WRAPPER)
			|| attributeName.equals(INCOMING_TRANSITIONS_WRAPPER) || attributeName.equals(OUTGOING_TRANSITIONS_WRAPPER)) {
			throw new IllegalArgumentException(DefaultParameterComparator.decode("") + attributeName);
		} else {
			return super.setAttributeValue(attributeName, value, immediately, validationStatus);
		}
	}

	protected T prepareForSave(Set<String> wrappedAttrNames, PersistentObjectWrapper.SaveContext cntxt) throws IOException {
		return super.prepareForSave(wrappedAttrNames, cntxt);
	}

	public Boolean isDefined(String attributeName) {
		// Reports the reserved names as defined even when no parent process exists and their sets
		// would be empty.
		if (attributeName.equals(PREDECESSORS_WRAPPER) || attributeName.equals(SUCCESSORS_WRAPPER)
			|| attributeName.equals(INCOMING_TRANSITIONS_WRAPPER) || attributeName.equals(OUTGOING_TRANSITIONS_WRAPPER))
			return true;
		else
			return super.isDefined(attributeName);
	}

	protected void loadInternalAttributes() {
		super.loadInternalAttributes();
	}

	protected void init(Object[] args) {
		super.init(args);
	}

	public T getObject() {
		return super.getObject();
	}

	// rethrows any throwable without having to declare it
	@SuppressWarnings("unchecked")
	private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
		// This is the same erased-cast rethrow as in ActivityDescriptionWrapper, letting a checked
		// Throwable escape a constructor undeclared.
		throw (E) thrown;
	}
}

/* Local Variables:
 * mode:java
 * c-basic-offset:4
 * End: 
 */
