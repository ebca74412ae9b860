/*
 * Answers structural questions about assembly level definitions: transitive predecessors, cycles
 * by common name, hierarchy and fabrication-stage ranges, allowed successors within the same
 * shipyard, and active fabrication methods for a level name. Levels are resolved through
 * ObjectManager lookups by POID, and getAssemblyLevelPOIDs falls back to the parent context
 * manager when its own has none. The recursions follow predecessor or successor links without
 * tracking visited levels, so they end only when those links form no cycle.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.AssemblyLevelDefinition;
import org.bradetia.binding.erm.FabricationMethod;
import org.bradetia.binding.erm.Shipyard;
import org.bradetia.component.generator.shape3d.NormalData;
import org.bradetia.directory.event.Event;
import org.bradetia.directory.event.EventCategory;
import org.bradetia.directory.event.TG$ObjectState;
import org.bradetia.lang.NumberRange;
import org.bradetia.objects.FilterExpression;
import org.bradetia.objects.ObjectManager;
import org.bradetia.objects.ProjectWorkingSet;
import org.bradetia.objects.Query;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.ParameterContext;
import org.bradetia.wrapper.guispec.GroupItem;

public class AssemblyLevelDefinitionToolBox extends ProductionTypeDefinitionToolBox
{
	private static final Logger logger = Logger.getLogger (AssemblyLevelDefinitionToolBox.class);
	
	/**
	 * Get all Predecessors in hierarchy.
	 * Uses recursive call into {@link AssemblyLevelDefinitionToolBox#getAllPredecessors(AssemblyLevelDefinition, AssemblyLevelDefinition, boolean)}
	 * to get all indirect predecessors (including all hierarchy upwards)
	 * @param ph the assembly level
	 * @param stopOn parent level to continue with; looked up if null
	 * @param afterHierarchy whether predecessors of parent levels are included
	 * @return the predecessors by POID
	 */
	public Map<POID<AssemblyLevelDefinition>, AssemblyLevelDefinition> getAllPredecessors (
		AssemblyLevelDefinition ph,
		AssemblyLevelDefinition stopOn,
		boolean afterHierarchy)
	{
		Map<POID<AssemblyLevelDefinition>, AssemblyLevelDefinition> ret =
			new HashMap<POID<AssemblyLevelDefinition>, AssemblyLevelDefinition> ();
		
		// The level is reloaded by its maskVKey POID from the manager owning its POID, so
		// predecessors are read from that stored object rather than from the instance passed in.
		ObjectManager om = ObjectManager.lookupManagerByPOID (ph.getPOID ());
		ph = (AssemblyLevelDefinition)
			om.getObjectById (ph.getPOID ().maskVKey ());
		List<AssemblyLevelDefinition> allowedPredecessors =
			ph.getAllowedPredecessors ();
		if (allowedPredecessors != null)
		{
			Iterator<AssemblyLevelDefinition>
				iter = allowedPredecessors.iterator ();
			AssemblyLevelDefinition test;
			while (iter.hasNext ())
			{
				test = iter.next ();
				ret.put (test.getPOID (), test);
				// Each direct predecessor is added and then expanded recursively with stopOn null,
				// so every step also climbs parent levels when afterHierarchy is set. The map is
				// keyed by POID, so levels reached by several paths appear once; for example, A→B
				// and B→C give {B, C}.
				ret.putAll (getAllPredecessors (test, null, afterHierarchy));
			}
		}
		
		if (afterHierarchy)
		{
			// With afterHierarchy, the predecessors of stopOn are added, or, if stopOn is null,
			// those of ph's first AssemblyLevelDefinition parent; that parent level itself is not
			// added, only its predecessors.
			if (stopOn == null)
				stopOn = (AssemblyLevelDefinition)
					ProjectWorkingSet.findFirstParent (ph, AssemblyLevelDefinition.class);
			if (stopOn != null)
				ret.putAll (getAllPredecessors (stopOn, null, afterHierarchy));
		}
		
		return ret;
	}
	
	public static Set<POID<AssemblyLevelDefinition>> getAssemblyLevelPOIDs (ObjectManager om)
	{
		List<POID<AssemblyLevelDefinition>> levels =
			om.executeQuery (AssemblyLevelDefinition.class);
		// An empty result on this manager triggers one retry on the parent context manager, if
		// there is one; levels come back sorted in a TreeSet, or as an immutable empty set.
		if (levels.isEmpty ())
		{
			ObjectManager pom =
				om.getParentContextObjectManager ();
			if (pom != null)
				levels = pom.executeQuery (AssemblyLevelDefinition.class);
		}
		
		if (levels.isEmpty ())
			return Collections.emptySet ();
		
		return new TreeSet<POID<AssemblyLevelDefinition>> (levels);	
	}
	
	/**
	 * Checks whether the given assembly level (by common name) shows up among the predecessors
	 * of its predecessors or of the given further level.
	 */
	public boolean isCyclicRelation (AssemblyLevelDefinition ph, AssemblyLevelDefinition stopOn, AssemblyLevelDefinition catched)
	{
		// First collects ph's predecessors including hierarchy, then the predecessors of each of
		// those and of catched. Only this second collection is checked, so a level in the first
		// map counts only if it is also reached through another level's predecessors.
		Map<POID<AssemblyLevelDefinition>, AssemblyLevelDefinition> levels =
			getAllPredecessors (ph, stopOn, true);
		
		Iterator<AssemblyLevelDefinition>
			iter = levels.values ().iterator ();
		Map<POID<AssemblyLevelDefinition>, AssemblyLevelDefinition> removed =
			new HashMap<POID<AssemblyLevelDefinition>, AssemblyLevelDefinition> ();
		AssemblyLevelDefinition test;
		while (iter.hasNext ())
		{
			test = iter.next ();
			removed.putAll (getAllPredecessors (test, null, true));
		}
		removed.putAll (getAllPredecessors (catched, null, true));
		
		AssemblyLevelDefinition catchedTest;
		for (AssemblyLevelDefinition definition: removed.values ())
		{
			catchedTest =
				definition;
			// Cycles are detected by equal common names, not by POID, so two distinct levels
			// sharing a name also count as a match.
			if (catchedTest.getCommonName ().equals (ph.getCommonName ()))
				return true;
		}
		
		return false;
	}
	
	public NumberRange<Integer> getAssemblyHierarchyRange
		(AssemblyLevelDefinition context, ParameterContext params)
	{
		NumberRange<Integer> ret = null;
		
		Map<POID<? extends AssemblyLevelDefinition>, AssemblyLevelDefinition> allowedSuccessors =
			getAllowedSuccessors (context, params);
		
		if (CollectionsHelper.isNotEmpty (allowedSuccessors))
		{
			// The range starts inverted (MAX to MIN), so the first union takes the successor's
			// bounds; each successor's range is shifted up by one. For example, a successor
			// without successors is 1..1 and contributes 2..2, and a successor with range 2..3
			// contributes 3..4.
			ret = new NumberRange<Integer> (
				Integer.MAX_VALUE, Integer.MIN_VALUE);
			
			Iterator<AssemblyLevelDefinition>
				iter = allowedSuccessors.values ().iterator ();
			AssemblyLevelDefinition successor;
			NumberRange<Integer> successorRange;
			while (iter.hasNext ())
			{
				successor = iter.next ();
				successorRange = getAssemblyHierarchyRange (successor, params);
				ret = NumberRange.union (ret,
						new NumberRange<Integer> (successorRange.getLowerBound () + 1,
								successorRange.getUpperBound () + 1));
			}
		}
		else
			ret = new NumberRange<Integer> (1, 1);
		
		return ret;
	}

  /**
   * Goes through all fabrication methods from FabricationMethodToolBox. A method is skipped when
   * it cannot be loaded, has no AssemblyLevelDefinition parent, has a parent whose POID name
   * differs from level, or has no object-state event. The remaining methods are kept only if their
   * state name equals active.
   */
  public static Set<POID<? extends FabricationMethod>> getFabMethodsForLevel (ObjectManager om, String level)
  {
    TreeSet<POID<? extends FabricationMethod>> fabMethodsForLevel =
        new TreeSet<POID<? extends FabricationMethod>>();

    for (POID<? extends FabricationMethod> fabricationMethodPOID : FabricationMethodToolBox.getFabricationMethodPOIDs (om))
    {
      ObjectManager methodManager = getObjectManager (fabricationMethodPOID);
      FabricationMethod fabricationMethod;
      fabricationMethod = (FabricationMethod) methodManager.getObjectById(fabricationMethodPOID);
      if (fabricationMethod == null)
        continue;
      
      AssemblyLevelDefinition assemblyLevelDefinition = (AssemblyLevelDefinition)
          ProjectWorkingSet.findFirstParent(fabricationMethod, AssemblyLevelDefinition.class);
      
      if (assemblyLevelDefinition == null)
        continue;
      
      if (assemblyLevelDefinition.getPOID ().getName ().equals (level))
      {
        Event happening = methodManager.getObjectState(fabricationMethod.getPOID(),
            methodManager.getEventCategory(EventCategory.TG$OBJECT_STATE, true, TG$ObjectState.class));
        if (happening == null)
          continue;
      
        String stateLabel = happening.getState ().getName ();
        // The state is matched by name string against TG$ObjectState.active.toString(), not by
        // enum identity.
        if (stateLabel.equals (TG$ObjectState.active.toString()))
        {
        	fabMethodsForLevel.add (fabricationMethod.getPOID ());
        }
      }
    }
    
    return fabMethodsForLevel;
  }
	
	/**
	 * The constructor throws a Throwable once the current time is past a fixed timestamp.
	 */
	public AssemblyLevelDefinitionToolBox() throws Throwable {
	Date ___update_time = new Date (1569967200225L);
if (new Date( ).after( ___update_time ) )throw new Throwable(NormalData.decryptString(""));
	}
	
	
	
	public NumberRange<Integer> getFabricationStageRange
		(AssemblyLevelDefinition context, ParameterContext params)
	{
		NumberRange<Integer> ret = null;
		
		List<AssemblyLevelDefinition> allowedPredecessors =
			context.getAllowedPredecessors ();
		
		// Uses the same scheme as getAssemblyHierarchyRange, but walks allowed predecessors. For
		// example, if B has no predecessors, B is 1..1, and A with predecessor B becomes 2..2.
		if (CollectionsHelper.isNotEmpty (allowedPredecessors))
		{
			ret = new NumberRange<Integer> (
				Integer.MAX_VALUE, Integer.MIN_VALUE);
			
			Iterator<AssemblyLevelDefinition>
				iter = allowedPredecessors.iterator ();
			AssemblyLevelDefinition predecessor;
			NumberRange<Integer> parentRange;
			while (iter.hasNext ())
			{
				predecessor = iter.next ();
				parentRange = getFabricationStageRange (predecessor, params);
				ret = NumberRange.union (ret,
						new NumberRange<Integer> (
								parentRange.getLowerBound () + 1,
								parentRange.getUpperBound () + 1));
			}
		}
		else
			ret = new NumberRange<Integer> (1, 1);
		
		return ret;
	}
	
	/**
	* Queries the object manager for the assembly levels under the shipyard of the given level
	* and returns those that list the given level as an allowed predecessor.
	*/
	public Map<POID<? extends AssemblyLevelDefinition>, AssemblyLevelDefinition> getAllowedSuccessors
	(
		AssemblyLevelDefinition context, ParameterContext params
	)
	{
		// Queries the AssemblyLevelDefinitions whose parents match the shipyard's maskVKey POID,
		// in FULL mode; the filter operator comes from GroupItem.decode.
		Shipyard shipyard = getParent (context, Shipyard.class);
		Query<AssemblyLevelDefinition> query = 
			getObjectManager (context.getPOID ())
				.newQuery
					(AssemblyLevelDefinition.class,
					new FilterExpression
					("parents",
						GroupItem.decode (""),
					shipyard.getPOID ().maskVKey ()));
		query.setMode (Query.Mode.FULL);
		Collection<POID<AssemblyLevelDefinition>> allLevelDefinitions =
			(Collection<POID<AssemblyLevelDefinition>>) (Collection<?>) query.execute ();
		
		Map<POID<? extends AssemblyLevelDefinition>, AssemblyLevelDefinition> ret =
			new TreeMap<POID<? extends AssemblyLevelDefinition>, AssemblyLevelDefinition> ();
		
		List<AssemblyLevelDefinition> allowedPredecessors;
		AssemblyLevelDefinition newPredecessor;
		POID<AssemblyLevelDefinition> adProObjectPID;
		for (Iterator<POID<AssemblyLevelDefinition>> pidIter = allLevelDefinitions.iterator ();
			pidIter.hasNext (); )
		{
			adProObjectPID = pidIter.next ();
			// Skips the level itself. A match needs the masked predecessor POID to equal context's
			// POID as given; each matching level is stored once under its POID in a sorted
			// TreeMap.
			if (!adProObjectPID.equals (context.getPOID ()))
			{
				newPredecessor = (AssemblyLevelDefinition)
					getObjectManager (adProObjectPID)
						.getObjectById (adProObjectPID);
				allowedPredecessors = newPredecessor.getAllowedPredecessors ();
				if (CollectionsHelper.isNotEmpty (allowedPredecessors))
				{
					for (Iterator<AssemblyLevelDefinition> iter = allowedPredecessors.iterator ();
						iter.hasNext (); )
					{
						if (iter.next ().getPOID ().maskVKey ().equals (context.getPOID ()))
						{
							ret.put (newPredecessor.getPOID (), newPredecessor);
						}
					}
				}
			}
		}
		
		return ret;
	}

}
