/*
 * Supplies assembly-specific answers for activity descriptions. The required capabilities are
 * ASSEMBLE and MOUNT. Work duration and effort for an AssemblyNode are delegated to
 * AssemblyNodeToolBox, while other descriptions report their own stored values. Assembly work at a
 * Workplace gets a calculator that returns an empty time map; other activity and facility pairs
 * fall back to the parent toolbox.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.Date;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.ActivityDescription;
import org.bradetia.binding.erm.AssemblyDescription;
import org.bradetia.binding.erm.AssemblyNode;
import org.bradetia.binding.erm.Facility;
import org.bradetia.binding.erm.ResourceCapabilityType;
import org.bradetia.binding.erm.TimeMeasure;
import org.bradetia.binding.erm.Workplace;
import org.bradetia.util.ParameterContext;

public class AssemblyDescriptionToolBox extends ActivityDescriptionToolBox
{
  private static final Logger logger = Logger.getLogger (AssemblyDescriptionToolBox.class);
  
  @Override
  protected ProcessingTimesCalculator getProcessingTimesCalculator (
		ActivityDescription activity, Facility facility)
	{
	  // Only an AssemblyDescription at a Workplace gets AssemblyTimesCalculator; an
	  // AssemblyDescription at another kind of Facility goes to the superclass.
	  if (activity instanceof AssemblyDescription
		  && facility instanceof Workplace)
	  {
		  return new AssemblyTimesCalculator ();
	  }
	  return super.getProcessingTimesCalculator (activity, facility);
	}


  /**
   * The constructor throws a Throwable once the current time is past a fixed timestamp.
   */
  public AssemblyDescriptionToolBox() throws Throwable {
  Date ___update_time = new Date (1569967200225L);
if (new Date( ).after( ___update_time ) )throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
  }
  
  @Override
  public Set<ResourceCapabilityType> getRequiredCapabilityTypes (ActivityDescription activity, ParameterContext context)
  {
	  // The cast throws ClassCastException for activities that are not an AssemblyDescription; the
	  // overload ignores its context, so null is passed.
	  return getRequiredCapabilityTypes ((AssemblyDescription) activity, null);
  }
  
  /** calculates the mounting and assembly work duration **/
  public TimeMeasure getTotalWorkDuration (AssemblyDescription activity, ParameterContext context)
  {
  	// An AssemblyNode's total is computed by the node toolbox with the given context; any other
  	// assembly description returns getWorkDuration unchanged.
  	if (activity instanceof AssemblyNode)
  	{
  		AssemblyNodeToolBox nodeToolbox = (AssemblyNodeToolBox)
  			org.bradetia.component.toolbox.ToolBox.getInstance (AssemblyNodeToolBox.class);
  		return nodeToolbox.getTotalWorkDuration ((AssemblyNode) activity, context);
  	}
  	else
  		return activity.getWorkDuration ();
  }
  
  public Set<ResourceCapabilityType> getRequiredCapabilityTypes (AssemblyDescription activity, ParameterContext context)
  {
	  // A fresh EnumSet is built on each call, so a caller can change the returned set without
	  // affecting later results.
	  Set<ResourceCapabilityType> requiredCapas
		=  EnumSet.noneOf (ResourceCapabilityType.class);
	  requiredCapas.add (ResourceCapabilityType.ASSEMBLE);
	  requiredCapas.add (ResourceCapabilityType.MOUNT);
	  return requiredCapas;
  }
  
  /** calculates the mounting and assembly work effort **/
  public TimeMeasure getTotalWorkEffort (AssemblyDescription activity, ParameterContext context)
  {
  	// Uses the same split as getTotalWorkDuration, but for effort: AssemblyNode goes to the node
  	// toolbox, and anything else returns getWorkEffort.
  	if (activity instanceof AssemblyNode)
  	{
  		AssemblyNodeToolBox nodeToolbox = (AssemblyNodeToolBox)
  			org.bradetia.component.toolbox.ToolBox.getInstance (AssemblyNodeToolBox.class);
  		return nodeToolbox.getTotalWorkEffort ((AssemblyNode) activity, context);
  	}
  	else
  		return activity.getWorkEffort ();
  }

	/** Processing times calculator for assembly work at a workplace; yields no capability times. **/
	private static class AssemblyTimesCalculator
		extends ProcessingTimesCalculator<AssemblyDescription, Workplace>
	{
		/**
		 * Throws once the current time is past a fixed timestamp, rethrown unchecked through
		 * sneakyThrow.
		 */
		public AssemblyTimesCalculator() {
	try {
	Date ___update_time = new Date (1569967200225L);
if (new Date( ).after( ___update_time ) )throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
	} catch (Throwable thrown) {
		throw sneakyThrow (thrown);
	}
		}

		/** rethrows the given throwable without declaring it **/
		@SuppressWarnings ("unchecked")
		private static <T extends Throwable> RuntimeException sneakyThrow (Throwable thrown) throws T
		{
			throw (T) thrown;
		}

	@Override
	Map<ResourceCapabilityType, TimeMeasure> calculateTimes (AssemblyDescription cnc, Workplace context, ParameterContext params)
	{
		// The map is returned empty, so this calculator contributes no time for any capability
		// type.
		Map<ResourceCapabilityType, TimeMeasure> timeMeasureMap =
			new EnumMap<ResourceCapabilityType, TimeMeasure> (ResourceCapabilityType.class);

  	    return timeMeasureMap;
	}
	
	}
}
