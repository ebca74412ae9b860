package org.bradetia.wrapper.erm.factory;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.AnalysisCase;
import org.bradetia.binding.erm.AnalysisScenario;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.binding.erm.Parameter;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.objects.ObjectManager;
import org.bradetia.wrapper.erm.toolbox.ParameterToolBox;

public class ScenarioFactory {
	private static final Logger log = Logger.getLogger(ScenarioFactory.class);

	private ScenarioFactory() {
	}

	/**
	 * Creates the scenario in om. It gets one context per manager in oms, in argument order, and
	 * an empty context list when none are given.
	 */
	public static AnalysisScenario createScenario(ObjectManager om, String name, ObjectManager... oms) {
		AnalysisScenario scenario = (AnalysisScenario)om.createInformationObject(AnalysisScenario.class, name);
		scenario.setContexts(Arrays.asList(oms).stream().map(ObjectManager::getContext).collect(Collectors.toList()));
		return scenario;
	}
	
	/**
	 * Create new analysis case which is to be used for performing an analysis on its
	 * objects and associated context(s).
	 * 
	 * @param scenario scenario for which the new analysis case is created as a child object
	 * (using {@link ObjectManager#createChildInformationObject(Class, InformationObject, String, boolean)},
	 * i.e. using the {@link ObjectManager} which manages the given scenario).
	 * @param name name of the new analysis case
	 * @param startDate start date of the new analysis case (stored as clustered parameter {@code #startDate} of the new
	 * analysis case
	 * @param endDate end date of the analysis case (stored as clustered parameter {@code #endDate} of the new
	 * analysis case
	 * @param investigatedObjects explicit list of all investigated objects of this case. This could be a subset of all
	 * objects added to all contexts of the scenario (depending on the use case).
	 * @return the newly created {@link AnalysisCase} as child object of the given scenario
	 */
	public static AnalysisCase createCase(AnalysisScenario scenario, String name, Calendar startDate, Calendar endDate, 
			InformationObject... investigatedObjects) {
		
		// The case is created in the manager that owns the scenario. That manager is found through
		// the RCID of the scenario's POID, not through any manager passed to createScenario.
		ObjectManager om = ObjectManager.lookupManagerByRCID(scenario.getPOID().getRCID());
		
		AnalysisCase simCase = (AnalysisCase)om.createChildInformationObject(AnalysisCase.class, scenario, name, true);
		// Objects are stored as given, including duplicates and nulls, as a fixed-size list over
		// the varargs array.
		simCase.setInvestigatedObjects(Arrays.asList(investigatedObjects));
		
		ParameterToolBox paramTB = ToolBox.getInstance(ParameterToolBox.class);
		
		// Each date is optional. A null date creates no parameter, so a case may carry neither,
		// one or both.
		if (startDate != null) {
			// Only the instant is kept; the Calendar's time zone is not stored.
			Date startDateValue = startDate.getTime();
			Parameter startDateParam = (Parameter)ObjectManager.createClusteredObject(Parameter.class, simCase, "#startDate");
			startDateParam.setParents(Collections.singleton(simCase));
			ParameterToolBox.setValue(startDateParam, startDateValue);
		}
		if (endDate != null) {
			Date endDateValue = endDate.getTime();
			Parameter endDateParam = (Parameter)ObjectManager.createClusteredObject(Parameter.class, simCase, "#endDate");
			ParameterToolBox.setValue(endDateParam, endDateValue);
			endDateParam.setParents(Collections.singleton(simCase));
		}
		return simCase;
	}
}
