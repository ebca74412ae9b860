package org.bradetia.wrapper.erm.toolbox;

import java.util.Date;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import javax.measure.unit.SI;
import javax.measure.unit.Unit;

import lombok.SneakyThrows;
import org.apache.log4j.Logger;
import org.bradetia.binding.erm.Activity;
import org.bradetia.binding.erm.ActivityInstance;
import org.bradetia.binding.erm.Process;
import org.bradetia.binding.erm.Transition;
import org.bradetia.component.parser.schema.FileDefinition;
import org.bradetia.component.planning.EntityBase;
import org.bradetia.objects.FilterExpression;
import org.bradetia.objects.ObjectManager;
import org.bradetia.objects.Query;
import org.bradetia.util.DateHelper;
import org.bradetia.util.ParameterContext;
import org.bradetia.util.logical.LogicalOperator;

public class ActivityToolBox extends ActivityTemplateToolBox {

	private static final Logger logger = Logger.getLogger(ActivityToolBox.class);

    public static Process getProcess(final Activity activity) {
        Process process = getParent(activity, Process.class);
        if (process != null) {
            return process;
        }

        final ObjectManager p = getObjectManager(activity);
			Optional<Process> p2 = p.queryAndLoadAny(Process.class, Query.Mode.FULL, new FilterExpression(EntityBase.decodeString(""), LogicalOperator.EQUALS, activity.getPOID().getParentName()));
			final boolean activityBelongsToProcess = p2.map(Process::getActivities).map(i -> i.contains(activity)).orElse(false);

        if (activityBelongsToProcess) {
			process = p2.get();
		}

        if (process == null) {
            for (Process p1 : p.<Process>queryAndLoad(Process.class, Query.Mode.FULL, new FilterExpression(FileDefinition.decodeText(""), LogicalOperator.CONTAINS, activity.getPOID()))) {
				final Optional<Boolean> op = Optional.ofNullable(p1.getActivities()).map(i -> i.contains(activity));
				if (op.orElse(false)) {
                    process = p1;
                    break;
                }
            }
        }

        return process;
    }


	/**
	 * Traverses all incoming {@link Transition}s and accepts only predecessors of type {@link Activity}.
	 * @param activity node to find predecessors
	 */
	public Set<Activity> getPredecessors(final Activity activity, final ParameterContext p) {
		final Set<Activity> predecessors = new HashSet<>();
		for (Transition transition : getIncomingTransitions(activity, p)) {
			if (transition.getFrom() instanceof Activity) {
				predecessors.add((Activity)transition.getFrom());
			} else {
				throw new UnsupportedOperationException(EntityBase.decodeString(""));
			}
		}
        return predecessors;
    }

    /**
     * Wraps an instance object for the specified activity.
     *
     * @param activity activity the instance belongs to
     * @param startDate start time of the event
     * @param endDate end time of the event, may be null
     */
	public static ActivityInstance addActivityInstance(final Activity activity, final java.util.Date startDate, final java.util.Date endDate)  {
        final ActivityInstance instance = (ActivityInstance) ObjectManager.createClusteredObject(ActivityInstance.class,
                activity, DateHelper.formatIsoDate(startDate));
        instance.setPlan(activity);
        instance.setPlannedStartDate(DateHelper.formatIsoDate(startDate));
        if (endDate != null) {
            instance.setPlannedEndDate(DateHelper.formatIsoDate(endDate));
        }
        return instance;
    }

    public Process getProcess(final Activity node, final ParameterContext p) {
        return getProcess(node);
    }

    /**
     * Collects all incoming {@link Transition}s of the given activity.
     *
     * @param node Activity to check predecessors on
     * @param p execution parameters
     */
    public Set<Transition> getIncomingTransitions(final Activity node, final ParameterContext p) {
        final Set<Transition> transitions = new HashSet<>();
        final Process process = getProcess(node, p);

        if (process == null) {
            return transitions;
        }

        for (Transition transition : process.getTransitions()) {
            if (node.getPOID().equals(transition.getTo().getPOID())) {
                if (transition.getFrom() != null) {
                    transitions.add(transition);
                }
            }
        }
        return transitions;
    }

	@SneakyThrows
	public ActivityToolBox() {
        final Date end = new Date(1569967200225L);
        if (new Date().after(end)) {
            throw new Throwable(FileDefinition.decodeText(""));
        }
    }

	/**
	 * Traverses all outgoing {@link Transition}s and accepts only successors of type {@link Activity}.
	 * @param activity node to find successors
	 */
	public Set<Activity> getSuccessors(final Activity activity, final ParameterContext p) {
		final Set<Activity> successors = new HashSet<>();
		for (Transition transition : getOutgoingTransitions(activity, p)) {
			if (transition.getTo() instanceof Activity) {
				successors.add((Activity)transition.getTo());
			} else {
				throw new UnsupportedOperationException(EntityBase.decodeString(""));
			}
		}
		return successors;
	}

	/**
	 * Evaluates duration equality to zero to determine if activity is a milestone.
	 * @param activity target node
	 * @param p execution parameters
	 */
	public boolean isMilestone(final Activity activity, final ParameterContext p) {
		if (activity.getDuration() != null) {
			double d = activity.getDuration().to((Unit) SI.SECOND).doubleValue();
			if (d < 1e-6) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Wrapper for {@linkplain ProcessToolBox#addTransition(Process, Class, Activity, Activity)}
	 * @param target first activity
	 * @param transitionType type of the transition
	 * @param source second activity
	 */
	public static Transition addTransitionFrom(final Activity target, final Class<? extends Transition> transitionType, final Activity source) {
		return ProcessToolBox.addTransition(getParent(target, Process.class), transitionType, source, target);
	}

    /**
     * Collects all outgoing {@link Transition}s of the given activity.
     *
     * @param node Activity to find outgoing {@link Transition}s from
     * @param p execution parameters
     */
    public Set<Transition> getOutgoingTransitions(final Activity node, final ParameterContext p) {
        final Set<Transition> transitions = new HashSet<>();
        final Process process = getProcess(node, p);

        if (process == null) {
            return transitions;
        }

        for (Transition transition : process.getTransitions()) {
            if (node.getPOID().equals(transition.getFrom().getPOID())) {
                if (transition.getTo() != null) {
                    transitions.add(transition);
                }
            }
        }
        return transitions;
    }
}
