/*
 * Gathers the analysis cases under an analysis scenario and the evaluation results of those cases,
 * caching each computed set per scenario POID through the inherited getResult and rememberResult.
 * getCases builds the case set either from the scenario's object set extent or from child POIDs
 * found through getPWS. getAllSubAnalysisCases copies that set, getDirectSubAnalysisCases filters
 * it to cases that have the scenario as a parent, and getAllResults merges per-case results from
 * AnalysisCaseToolBox.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.AnalysisCase;
import org.bradetia.binding.erm.AnalysisScenario;
import org.bradetia.binding.erm.ErmFactory;
import org.bradetia.binding.erm.EvaluationResult;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.component.parser.schema.FileDefinition;
import org.bradetia.jeb.ObjectSet;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.ParameterContext;
import org.bradetia.wrapper.utils.DefaultParameterComparator;

public class AnalysisScenarioToolBox extends StructureNodeToolBox
{
	private static final Logger logger = Logger.getLogger (AnalysisScenarioToolBox.class);
	/**
	 * The constructor throws a Throwable once the current time is past a fixed timestamp, so
	 * creating this toolbox fails from then on.
	 */
	public AnalysisScenarioToolBox() throws Throwable {
	Date ___update_time = new Date (1569967200225L);
if (new Date( ).after( ___update_time ) )throw new Throwable(FileDefinition.decodeText(""));
	}
	
	public Set<AnalysisCase> getAllSubAnalysisCases (AnalysisScenario context, ParameterContext params)
	{
		// A cached set for this scenario's POID is returned directly; only on a miss is a new set
		// filled from getCases and stored.
		Set<AnalysisCase> cases =
			(Set<AnalysisCase>) getResult (context.getPOID (), DefaultParameterComparator.xorDecode(""));
		if (cases == null)
		{
			cases = new HashSet<AnalysisCase> ();
			cases.addAll (getCases (context, params));
			rememberResult (context.getPOID (), FileDefinition.decodeText(""), cases);
		}
		
		return cases;
	}
	
	public Set<AnalysisCase> getCases (AnalysisScenario context, ParameterContext params)
	{
		// There are two sources. If the scenario's object set already holds AnalysisCase objects,
		// those become the set; otherwise child POIDs of type AnalysisCase are looked up and each
		// is wrapped into a new AnalysisCase bound to the same object set.
		Set<AnalysisCase> cases = 
		(Set<AnalysisCase>) getResult (context.getPOID (), DefaultParameterComparator.xorDecode(""));
		if (cases == null)
		{
			List<POID<? extends InformationObject>> list = null;
			List<AnalysisCase> extent = context.getObjectSet ().getExtent (AnalysisCase.class);
			if (!CollectionsHelper.isNullOrEmpty (extent))
			{
				cases = new HashSet<AnalysisCase> (extent);	
			}
			else
			{
				cases = new HashSet<AnalysisCase> ();
				list = getPWS (context).findChildrenPOIDs (context, AnalysisCase.class, false, true, true);
				
				ObjectSet os = context.getObjectSet ();
				
				POID<? extends InformationObject> altPOID;
				Iterator<POID<? extends InformationObject>>
					iter = list.iterator ();
				while (iter.hasNext ())
				{
					altPOID = iter.next ();
					AnalysisCase addCase = ErmFactory.newAnalysisCase (os, altPOID);
					cases.add (addCase);
				}
			}
			
			// The set is stored even when empty, so an empty lookup is not repeated on the next
			// call.
			rememberResult (context.getPOID (), FileDefinition.decodeText(""), cases);
		}
		
		return cases;
	}
	
	public Set<AnalysisCase> getDirectSubAnalysisCases (AnalysisScenario context, ParameterContext params)
	{
		// Unlike getAllSubAnalysisCases, this result is not cached; the filtering runs on every
		// call over the cached case set.
		Set<AnalysisCase> cases = getCases (context, params);
		Set<AnalysisCase> ret = new HashSet<AnalysisCase> ();
		if (!CollectionsHelper.isNullOrEmpty (cases))
		{
			Iterator<AnalysisCase> iter = cases.iterator ();
			AnalysisCase roundCase;
			while (iter.hasNext ())
			{
				roundCase = iter.next ();
				for (InformationObject parent: (List<InformationObject>) (List<?>) roundCase.getParents ())
				{
					// Parent and scenario are compared by their maskVKey forms on both sides; the
					// break keeps a case from being tested again once one parent matches.
					if (parent.getPOID ().maskVKey ().equals (context.getPOID ().maskVKey ()))
					{
						ret.add (roundCase);
						break;
					}
				}
			}
		}
		
		return ret;
	}
	
	public Set<EvaluationResult> getAllResults (AnalysisScenario context, ParameterContext params)
	{
		Set<EvaluationResult> results =
			(Set<EvaluationResult>) getResult (context.getPOID (), DefaultParameterComparator.xorDecode(""));
		if (results == null)
		{
			results = new HashSet<EvaluationResult> ();

			Set<AnalysisCase> list = getAllSubAnalysisCases (context, params);
			// With no cases, an empty set is returned without calling rememberResult, so this case
			// is recomputed on every call.
			if (CollectionsHelper.isNullOrEmpty (list))
				return results;
					
			// Results come per case from the AnalysisCaseToolBox obtained through
			// ToolBox.getInstance; results shared by several cases are merged because the target
			// is a HashSet.
			AnalysisCaseToolBox caseToolbox = (AnalysisCaseToolBox)
				org.bradetia.component.toolbox.ToolBox.getInstance (AnalysisCaseToolBox.class);
			
				Iterator<AnalysisCase> iter = list.iterator ();
				AnalysisCase roundCase;
				while (iter.hasNext ())
				{
					roundCase = iter.next ();
					results.addAll (caseToolbox.getResults (roundCase, params));
				}
			
				rememberResult (context.getPOID (), FileDefinition.decodeText(""), results);
		}
		
		return results;
	}

}
