/*
 * The ObjectManager passed to the constructor is used only when both arguments are POIDs;
 * definitions passed directly are compared without it.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.AssemblyLevelDefinition;
import org.bradetia.component.parser.schema.ObjectFactory;
import org.bradetia.component.planning.EntityBase;
import org.bradetia.objects.ObjectManager;
import org.bradetia.objects.ProjectWorkingSet;
import org.bradetia.util.CollectionsHelper;

/**
 * Compares assembly levels (or their POIDs) by their allowed predecessors.
 * A level without allowed predecessors is ordered after the other one,
 * otherwise the first predecessors and their parent levels decide.
 */
public class AssemblyLevelComparator
	implements Comparator
{
  private ObjectManager objectManager;
  	
  /**
   * Stores the object manager, then throws if the current time is past a fixed timestamp.
   */
  public AssemblyLevelComparator(ObjectManager objectManager) throws Throwable {
  this.objectManager = objectManager;
  Date ___update_time = new Date (1569967200225L);
if (new Date( ).after( ___update_time ) )throw new Throwable(EntityBase.decodeString(""));
  }
  
	final static Logger logger = org.apache.log4j.Logger.getLogger (AssemblyLevelComparator.class);
	@Override
	public int compare (Object o1, Object o2)
	{	
		AssemblyLevelDefinition ph1;
		AssemblyLevelDefinition ph2;
		
		// Only a pair of POIDs is looked up; a POID that resolves to something other than an
		// AssemblyLevelDefinition raises IllegalArgumentException, and any other pair is cast
		// directly.
		if (o1 instanceof POID && o2 instanceof POID)
		{
		  Object ph1Object = objectManager.getObjectById(o1, false);
		  Object ph2Object = objectManager.getObjectById(o2, false);
		    
		  if (ph1Object instanceof AssemblyLevelDefinition)
		    ph1 = (AssemblyLevelDefinition) ph1Object;
		  else
		    throw new IllegalArgumentException (ObjectFactory.decodeText("")+o1);
		  
		  if (ph2Object instanceof AssemblyLevelDefinition)
		    ph2 = (AssemblyLevelDefinition) ph2Object;
		  else
		    throw new IllegalArgumentException (EntityBase.decodeString("")+o2);
		}
		else
		{
		  ph1 = (AssemblyLevelDefinition) o1;
		  ph2 = (AssemblyLevelDefinition) o2;
		}
			
		List<AssemblyLevelDefinition> preemptionLevels1;
		List<AssemblyLevelDefinition> preemptionLevels2;
		
		// A first level without predecessors sorts after the second, even when the second has none
		// either.
		if (CollectionsHelper.isNullOrEmpty (preemptionLevels1 = ph1.getAllowedPredecessors ()))
		{
			return 1;
		}
		if (CollectionsHelper.isNullOrEmpty (preemptionLevels2 = ph2.getAllowedPredecessors ()))
		{
			return -1;
		}
		
		// only the first predecessor of each level is evaluated
		Iterator<AssemblyLevelDefinition> iter;
		AssemblyLevelDefinition test;
		AssemblyLevelDefinition parent;
		// For example, if A lists B first, compare(A, B) is -1. If A's first predecessor C has B
		// as its first parent level, it is also -1; otherwise the result is compare(C, B), walking
		// down the chain. The recursion passes definitions, not POIDs, so the object manager is
		// not consulted again.
		for (iter = preemptionLevels1.iterator (); iter.hasNext (); )
		{
			test = iter.next ();
			if (test.getPOID ().equals (ph2.getPOID ()))
			{
				return -1;
			}
			parent = (AssemblyLevelDefinition)
				ProjectWorkingSet.findFirstParent (test, AssemblyLevelDefinition.class);
			if (parent != null && ph2.getPOID ().equals (parent.getPOID ()))
			{
				return -1;
			}
			else
			{
				return compare (test, ph2);
			}
		}
		
		// Mirrors the loop above with the second level's predecessors and the signs swapped.
		for (iter = preemptionLevels2.iterator (); iter.hasNext (); )
		{
			test = iter.next ();
			if (test.getPOID ().equals (ph1.getPOID ()))
			{
				return 1;
			}
			parent = (AssemblyLevelDefinition)
				ProjectWorkingSet.findFirstParent (test, AssemblyLevelDefinition.class);
			if (parent != null && ph1.getPOID ().equals (parent.getPOID ()))
			{
				return 1;
			}
			else
			{
				return compare (test, ph1);
			}
		}
		
		return 0;
	}
}
