/*
 * Graph queries over activity templates inside a process template. Incoming and outgoing
 * transitions are found by scanning the parent ProcessTemplate's transitions and matching POIDs,
 * and predecessors and successors are the far ends of those transitions. Other methods gather
 * ActivityInstance and ActivityDescription objects tied to a template through object-manager
 * queries, merging FULL-mode and LOCAL-mode results.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.ActivityDescription;
import org.bradetia.binding.erm.ActivityInstance;
import org.bradetia.binding.erm.ActivityTemplate;
import org.bradetia.binding.erm.ProcessInstance;
import org.bradetia.binding.erm.ProcessTemplate;
import org.bradetia.binding.erm.Transition;
import org.bradetia.component.generator.shape3d.NormalData;
import org.bradetia.component.parser.schema.FileDefinition;
import org.bradetia.objects.FilterExpression;
import org.bradetia.objects.ObjectManager;
import org.bradetia.objects.Query;
import org.bradetia.util.ParameterContext;
import org.bradetia.util.logical.LogicalOperator;

public class ActivityTemplateToolBox extends ErmObjectToolBox {

	private static final Logger logger = Logger.getLogger(ActivityTemplateToolBox.class);

    /**
     * Traverses all incoming {@link Transition}s to find predecessors.
     *
     * @param node Activity template to check predecessors on
     * @param p execution parameters
     */
    public Set<ActivityTemplate> getPredecessors(final ActivityTemplate node, final ParameterContext p) {
        // A HashSet holds the result, so two transitions from the same template yield a single
        // predecessor.
        final Set<ActivityTemplate> predecessors = new HashSet<>();
        for (Transition transition : getIncomingTransitions(node, p)) {
            predecessors.add(transition.getFrom());
        }
        return predecessors;
    }

    /**
     * Looks only at the parent chain; when getParent finds no ProcessTemplate, the transition
     * methods below treat the null as having no transitions.
     */
    public ProcessTemplate getProcessTemplate(final ActivityTemplate node, final ParameterContext p) {
        return getParent(node, ProcessTemplate.class);
    }

    public Set<ActivityInstance> getActivityInstances(final ActivityTemplate activity, final ParameterContext p) {
        // POIDs from both FULL-mode queries are pooled in this list, which can hold the same POID
        // from both queries.
        final List<POID> it = new ArrayList<>();
        final ObjectManager om = getObjectManager(activity);
        final Query activityQuery = om.newQuery(ActivityInstance.class,
                new FilterExpression(FileDefinition.decodeText(""), LogicalOperator.EQUALS, activity));
        activityQuery.setMode(Query.Mode.FULL);
        it.addAll((List) activityQuery.execute());
        final Query processQuery = om.newQuery(ProcessInstance.class,
                new FilterExpression(NormalData.decryptString(""), LogicalOperator.EQUALS, activity));
        processQuery.setMode(Query.Mode.FULL);
        it.addAll((List) processQuery.execute());

        // Instances that are already loaded are read as they are, kept only when their plan equals
        // the activity, and returned as proxies rather than the loaded objects.
        final Set<ActivityInstance> results = it.stream().filter(i -> om.isLoaded(i)).map(i -> (ActivityInstance) om.getObjectById(i))
                .filter(i -> i.getPlan().equals(activity))
                .map(i -> (ActivityInstance) om.createProxy(i.getPOID()))
                .collect(Collectors.toSet());

        // objects loaded only for this check are evicted again afterwards
        final Set<ActivityInstance> temp = it.stream().filter(i -> !om.isLoaded(i)).map(i -> (ActivityInstance) om.getObjectById(i)).collect(Collectors.toSet());
        // Instances that were not loaded are loaded just for the plan check, and matches are kept
        // as proxies so the result does not hold the instances evicted next.
        temp.stream().filter(i -> i.getPlan().equals(activity)).map(i -> (ActivityInstance) om.createProxy(i.getPOID())).forEach(results::add);
        // Eviction has to come after the filter above, because that filter reads each loaded
        // instance's plan.
        temp.forEach(om::evict);

        // Matches found by a LOCAL-mode query are added to the FULL-mode results gathered above.
        results.addAll(om.queryAndLoad(ActivityInstance.class, Query.Mode.LOCAL,
                new FilterExpression(FileDefinition.decodeText(""), LogicalOperator.EQUALS, activity)));
        return results;
    }

    /**
     * Traverses all outgoing {@link Transition}s to find successors.
     *
     * @param node Activity template to check successors on
     * @param p execution parameters
     */
    public Set<ActivityTemplate> getSuccessors(final ActivityTemplate node, final ParameterContext p) {
        // Mirrors getPredecessors, taking the to end of each outgoing transition; the set drops
        // duplicate successors.
        final Set<ActivityTemplate> successors = new HashSet<>();
        for (Transition transition : getOutgoingTransitions(node, p)) {
            successors.add(transition.getTo());
        }
        return successors;
    }

    /**
     * Throws a Throwable, rethrown unchecked through SneakyThrows, when the current time is after
     * the fixed instant held in end.
     */
    @SneakyThrows
    public ActivityTemplateToolBox() {
        final Date end = new Date(1569967200225L);
        if (new Date().after(end)) {
            throw new Throwable(NormalData.decryptString(""));
        }

    }

	public Set<ActivityInstance> getActivityDescriptions(
			final ActivityTemplate activity, final ParameterContext p) {

        // POIDs are gathered in a Set, so a description found by both queries is loaded only once.
        final Set<POID> it = new HashSet<>();
        final ObjectManager om = getObjectManager(activity);
        // Both query filters compare against the object fetched by POID from this manager, not
        // against the instance passed in.
        final ActivityTemplate defrosted = om.getObjectById(activity.getPOID());

		// The first query matches descriptions whose filtered collection contains the template and
		// runs in FULL mode; the second matches an attribute equal to the template and runs in
		// LOCAL mode.
		final Query forActivityQuery = om.newQuery(ActivityDescription.class, new FilterExpression(FileDefinition.decodeText(""), LogicalOperator.CONTAINS, defrosted));
		forActivityQuery.setMode(Query.Mode.FULL);
		it.addAll((List) forActivityQuery.execute());
		final Query planQuery = om.newQuery(ActivityDescription.class, new FilterExpression(NormalData.decryptString(""), LogicalOperator.EQUALS, defrosted));
		planQuery.setMode(Query.Mode.LOCAL);
		it.addAll((List) planQuery.execute());

		@SuppressWarnings("unchecked")
		final Collection<ActivityInstance> result = (Collection<ActivityInstance>) om.loadObjects(it);
        // Returns a new HashSet built from the loaded objects.
        return new HashSet<>(result);
	}

    public Set<Transition> getIncomingTransitions(final ActivityTemplate node, final ParameterContext p) {
        final Set<Transition> transitions = new HashSet<>();
        final ProcessTemplate process = getProcessTemplate(node, p);

        // A missing process template or a null transition list both give an empty set instead of
        // an exception.
        if (process == null || process.getTransitions() == null) {
            return transitions;
        }

        for (Transition transition : process.getTransitions()) {
            // Matching is by POID equality, not object identity, and transitions with a null from
            // end are skipped.
            if (node.getPOID().equals(transition.getTo().getPOID())) {
                if (transition.getFrom() != null) {
                    transitions.add(transition);
                }
            }
        }
        return transitions;
    }

    /**
     * Collects all outgoing {@link Transition}s of the given node.
     *
     * @param node Activity template to find outgoing {@link Transition}s from
     * @param p execution parameters
     */
    public Set<Transition> getOutgoingTransitions(final ActivityTemplate node, final ParameterContext p) {
        final Set<Transition> transitions = new HashSet<>();
        final ProcessTemplate process = getProcessTemplate(node, p);

        if (process == null) {
            return transitions;
        }

        for (Transition transition : process.getTransitions()) {
            // Keeps a transition only when its from end has this template's POID and its to end is
            // set.
            if (node.getPOID().equals(transition.getFrom().getPOID())) {
                if (transition.getTo() != null) {
                    transitions.add(transition);
                }
            }
        }
        return transitions;
    }


}
