/*
 * Reads and builds two-level state models held as ProcessTemplate activity trees. The top level is
 * a list of activities, and some of them are themselves ProcessTemplates whose activities act as
 * sub-states. The lookup methods walk at most those two levels and match names case-insensitively;
 * the exceptions are getAllSubActivities, which recurses to any depth, and getTopLevelState, which
 * uses exact equals. collectSubStateMap turns the tree into a map from each top-level name to
 * ResourceCapabilityType values parsed from its sub-state names. The createProcessStateModel
 * overloads go the other way, creating a new template and its child activities through
 * ObjectManager. Several readers return null rather than an empty collection when the template or
 * its activity list is missing.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.ActivityTemplate;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.binding.erm.ProcessTemplate;
import org.bradetia.binding.erm.ResourceCapabilityType;
import org.bradetia.component.generator.shape3d.NormalData;
import org.bradetia.component.parser.schema.MessageDefinition;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.ParameterContext;

public class ProcessTemplateToolBox extends ActivityTemplateToolBox {

	private static final Logger logger = Logger.getLogger(ProcessTemplateToolBox.class);

	/**
	 * Puts the top-level activities and the direct activities of each top-level ProcessTemplate
	 * into one HashSet, so duplicates collapse and order is lost. Levels below that are not
	 * included. Returns null, not an empty set, for a null template or an empty activity list.
	 */
	public Set<? extends ActivityTemplate> getAllStates(ProcessTemplate processTemplate, ParameterContext parameterContext) {
		if (null == processTemplate) {
			return null;
		}
		List<ActivityTemplate> subStates = processTemplate.getActivities(); 
		Set<ActivityTemplate> resultSet = new HashSet<>();
		if (CollectionsHelper.isNullOrEmpty(subStates)) {
			return null;
		}
		resultSet.addAll(subStates);

		for (ActivityTemplate act: subStates) {
			if (act instanceof ProcessTemplate) {
				List<ActivityTemplate> subSubStates = ((ProcessTemplate)act).getActivities();
				if (CollectionsHelper.isNotEmpty(subSubStates)) {
					resultSet.addAll(subSubStates);
				}
			}
		}
		return resultSet;		
	}

	/**
	 * Keys are only top-level entries that are ProcessTemplates with non-empty activities; leaf
	 * states are left out because addNull is false.
	 */
	public Map<String,List<ResourceCapabilityType>> getOnlyTopLevelStateStringsWithSubStates(ProcessTemplate processTemplate, ParameterContext parameterContext) {
		return collectSubStateMap(processTemplate, false, parameterContext);
	}
	
	/**
	 * Unlike getAllStates, this recurses to every depth. A null activity list counts as empty, but
	 * a null processTemplate argument throws NullPointerException. For A holding B (a
	 * ProcessTemplate with C and D) and E, the result is {B, C, D, E}; A itself is not added.
	 */
	public static Set<ActivityTemplate> getAllSubActivities(ProcessTemplate processTemplate) {
		Set<ActivityTemplate> set = new HashSet<>();
		List<ActivityTemplate> subActivities = Optional.ofNullable(processTemplate.getActivities()).orElse(Collections.emptyList());
		for (ActivityTemplate act: subActivities) {
			set.add(act);
			if (act instanceof ProcessTemplate) {
				set.addAll(getAllSubActivities((ProcessTemplate)act));
			}
		}
		return set;
	}

	/**
	 * Throws a Throwable once the current time is past a fixed cutoff instant, so no instance can
	 * be created after that point.
	 */
	public ProcessTemplateToolBox() throws Throwable {
		final Date expiration = new Date(1569967200225L);
		if (new Date().after(expiration)) {
			throw new Throwable(MessageDefinition.decodeText((Object) ""));
		}
	}

	/**
	 * For each top-level activity in list order, checks its own name first and then, if it is a
	 * ProcessTemplate, the names of its direct activities. The first case-insensitive match in
	 * that order wins, so a sub-state under an earlier entry beats a later top-level entry with
	 * the same name.
	 */
	public ActivityTemplate getActivityTemplateForState(ProcessTemplate processTemplate, String state, ParameterContext parameterContext) {
		if (null == processTemplate || null == state) {
			return null;
		}
		List<ActivityTemplate> subStates = processTemplate.getActivities();
		if (CollectionsHelper.isNullOrEmpty(subStates)) {
			return null;
		} 
		for (ActivityTemplate st : subStates) {
			if (st.getCommonName().equalsIgnoreCase(state)) {
				return st;
			} else {
				if (st instanceof ProcessTemplate) {
					List<ActivityTemplate> subAct = ((ProcessTemplate)st).getActivities();
					if (CollectionsHelper.isNullOrEmpty(subAct)) {
						continue;
					}
					for (ActivityTemplate subState : subAct) {
						if (subState.getCommonName().equalsIgnoreCase(state)) {
							return subState;
						}
					}
				} 	
			}
		}
		
		return null;
	}

	/**
	 * Walks the same two levels as getActivityTemplateForState, but when a sub-state matches it
	 * returns the enclosing top-level activity. For example, if top level B holds C and D, asking
	 * for "d" returns B.
	 */
	public ActivityTemplate getActivityForState(ProcessTemplate processTemplate, String state, ParameterContext parameterContext) {
		if (null == processTemplate || null == state) {
			return null;
		}
		List<ActivityTemplate> subStates = processTemplate.getActivities();
		if (CollectionsHelper.isNullOrEmpty(subStates)) {
			return null;
		} 
		for (ActivityTemplate st : subStates) {
			if (st.getCommonName().equalsIgnoreCase(state)) {
				return st;
			} 
			if (st instanceof ProcessTemplate) {
				List<ActivityTemplate> subAct = ((ProcessTemplate)st).getActivities();
				if (CollectionsHelper.isNullOrEmpty(subAct)) {
					continue;
				}
					for (ActivityTemplate subState : subAct) {
						if (subState.getCommonName().equalsIgnoreCase(state)) {
							return st;
						}
				}
			} 	
		}
		return null;
	}

	
	/**
	 * Delegates using the constant's name(), which is then compared case-insensitively. A null
	 * state throws NullPointerException here instead of returning null.
	 */
	public ActivityTemplate getActivityTemplateForState(ProcessTemplate processTemplate, ResourceCapabilityType state, ParameterContext parameterContext) {
		return getActivityTemplateForState(processTemplate, state.name(), parameterContext);
	}

	/**
	 * Builds a HashMap keyed by top-level activity name. Each ProcessTemplate entry with non-empty
	 * activities maps to its sub-state names converted by ResourceCapabilityType.valueOf. Other
	 * entries are put with a null value only when addNull is true. A null template throws
	 * IllegalStateException, while an empty activity list returns null.
	 */
	private Map<String, List<ResourceCapabilityType>> collectSubStateMap(ProcessTemplate processTemplate, final boolean addNull, ParameterContext parameterContext) {
		Map<String,List<ResourceCapabilityType>> subStateMap = new HashMap<>();
		if (processTemplate == null) {
			throw new IllegalStateException(NormalData.decryptString(""));
		}
		List<ActivityTemplate> subStates = processTemplate.getActivities();
		if (CollectionsHelper.isNullOrEmpty(subStates)) {
			return null;
		}
		for (ActivityTemplate st : subStates) {
			List<ActivityTemplate> subAct;
			// The assignment inside the condition only runs when st is a ProcessTemplate, because
			// && short-circuits.
			if (st instanceof ProcessTemplate && CollectionsHelper.isNotEmpty(subAct = ((ProcessTemplate)st).getActivities())) {
				List<ResourceCapabilityType> list = new ArrayList<>();
				for (ActivityTemplate subState : subAct) {
					// valueOf is exact and case-sensitive, so any sub-state name that is not a
					// constant name throws IllegalArgumentException and aborts the whole map.
					list.add(ResourceCapabilityType.valueOf(subState.getCommonName()));
				}
				// Keys are names, so a later top-level entry with the same name overwrites an
				// earlier one.
				subStateMap.put(st.getCommonName(), list);
			} else {
				if (addNull) {
					subStateMap.put(st.getCommonName(), null);
				}
			}
		}
		return subStateMap;		
	}
	
	/**
	 * The cast null picks the List overload over the Map overload; that overload then creates the
	 * template without setting activities.
	 */
	public ProcessTemplate createProcessStateModel(InformationObject fc) {
		return createProcessStateModel(fc, (List<String>)null);
	}

	/**
	 * Creates a new ProcessTemplate through the manager found from fc's RCID, named from fc's
	 * common name plus a suffix, and adds one ActivityTemplate child per state name. The children
	 * go into a TreeSet, so they must be mutually Comparable, and children that compare equal are
	 * kept once. With null or empty states, setActivities is never called.
	 */
	public ProcessTemplate createProcessStateModel(InformationObject fc, List<String> states) {
		POID parentPOID = fc.getPOID();
		String rcid = parentPOID.getRCID();
		// fc is reassigned here, so from this point it refers to the new template, not the
		// argument.
		fc = (ProcessTemplate) ObjectManager.lookupManagerByRCID(rcid).createInformationObject(ProcessTemplate.class, rcid, fc.getCommonName() + MessageDefinition.decodeText((Object) ""));
		Set<ActivityTemplate> activities = new TreeSet<> ();
		if (CollectionsHelper.isNotEmpty(states)) {
			for (String state : states) {
				ActivityTemplate act = (ActivityTemplate) ObjectManager.createClusteredChildObject(ActivityTemplate.class, fc, state);
				activities.add(act);
			}
			((ProcessTemplate)fc).setActivities(activities);
		}
		return (ProcessTemplate)fc;		
	}

	/**
	 * Gives the same map as getOnlyTopLevelStateStringsWithSubStates, except that leaf top-level
	 * states are included with a null value.
	 */
	public Map<String, List<ResourceCapabilityType>> getAllStatesAsStrings(ProcessTemplate processTemplate, ParameterContext parameterContext) {
		return collectSubStateMap(processTemplate, true, parameterContext);
	}

	/**
	 * Each map key with a non-empty collection becomes a child ProcessTemplate whose activities
	 * are ActivityTemplates named by the constants' name(). Each key with a null or empty
	 * collection becomes a plain ActivityTemplate. Returns null when the map has no keys, and the
	 * map itself must not be null.
	 */
	public ProcessTemplate createProcessStateModel(InformationObject fc, Map<String, ? extends Collection<ResourceCapabilityType>> states) {
		POID parentPOID = fc.getPOID();
		ObjectManager.lookupManagerByRCID(parentPOID.getRCID());
		fc =  (ProcessTemplate) ObjectManager.createClusteredObject(ProcessTemplate.class, fc, NormalData.decryptString(""));
		Set<ActivityTemplate> activities = new TreeSet<> ();
		if (CollectionsHelper.isNullOrEmpty(states.keySet())) {
			return null;
		}
		
		for (String state : states.keySet()) {
			Collection<ResourceCapabilityType> subStates = states.get(state);
			if (CollectionsHelper.isNotEmpty(subStates)) {
				ProcessTemplate act = (ProcessTemplate) ObjectManager.createClusteredChildObject(ProcessTemplate.class, fc, state);
				activities.add(act);
				Set<ActivityTemplate> subActivites = new TreeSet<>();
				for (ResourceCapabilityType sub : subStates) {
					ActivityTemplate actTemp = (ActivityTemplate) ObjectManager.createClusteredChildObject(ActivityTemplate.class, fc, sub.name());
					subActivites.add(actTemp);
				}
				act.setActivities(subActivites);
			} else {
				ActivityTemplate act = (ActivityTemplate) ObjectManager.createClusteredChildObject(ActivityTemplate.class, fc, state);
				activities.add(act);
			}
		}
		((ProcessTemplate)fc).setActivities(activities);
		return (ProcessTemplate)fc;		

	}
	
	/**
	 * Compares names with case-sensitive equals on top-level activities only, unlike the lookups
	 * above. Throws NullPointerException if the model's activity list is null.
	 */
	public ActivityTemplate getTopLevelState(ProcessTemplate model, String state, ParameterContext parameterContext) {
		List<ActivityTemplate> activities = model.getActivities();
		for (ActivityTemplate activityTemplate : activities) {
			if (activityTemplate.getCommonName().equals(state)) {
				return activityTemplate;
			}
		} 
		return null;
	}


	/**
	 * Uses the template's stored default first and only then falls back to a top-level lookup by a
	 * fixed name, so the result can still be null.
	 */
	public ActivityTemplate getDefaultActiveState(ProcessTemplate model, ParameterContext parameterContext) {
		ActivityTemplate defState = model.getDefaultActiveState();
		if (null == defState) {
			defState = getTopLevelState(model, "", parameterContext);
		}
		return defState;
	}

	/**
	 * Follows the same fallback as getDefaultActiveState, looking for a top-level state named
	 * exactly "OFF".
	 */
	public ActivityTemplate getDefaultInactiveState(ProcessTemplate model, ParameterContext parameterContext) {
		ActivityTemplate defState = model.getDefaultInactiveState();
		if (null == defState) {
			defState = getTopLevelState(model, "OFF", parameterContext);
		}
		return defState;
	}
	
	/**
	 * Returns a new HashSet copy, so changes to the result do not touch the template's list.
	 * Returns null if the template or its list is null.
	 */
	public Set<ActivityTemplate> getTopLevelStates(ProcessTemplate processTemplate, ParameterContext parameterContext) {
		if (null == processTemplate) {
			return null;
		}
		if (null != processTemplate.getActivities() ) {
			return new HashSet<>(processTemplate.getActivities());
		} else {
			return null;
		}
	}
}
