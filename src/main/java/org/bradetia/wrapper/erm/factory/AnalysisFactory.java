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

public class AnalysisFactory {

	private static final Logger logger = Logger.getLogger(AnalysisFactory.class);

    /**
     * Creates an {@link AnalysisCase} below the given scenario on the scenario's {@link ObjectManager}.
     *
     * @param scenario parent scenario of the new case
     * @param name name of the analysis case
     * @param startDate start date of the operation, may be null
     * @param endDate end date of the operation, may be null
	 * @param investigatedObjects objects that are analyzed in this case
     * @return created analysis case
     */
	public static AnalysisCase createAnalysisCase(final AnalysisScenario scenario, final String name, final Calendar startDate,
            final Calendar endDate, final InformationObject...investigatedObjects) {
        final ObjectManager objectManager = ObjectManager.lookupManagerByRCID(scenario.getPOID().getRCID());
        final AnalysisCase analysisCase = objectManager.createChildInformationObject(AnalysisCase.class, scenario, name, true);
        analysisCase.setInvestigatedObjects(Arrays.asList(investigatedObjects));

        ToolBox.getInstance(ParameterToolBox.class);

        if (startDate != null) {
            final Date start = startDate.getTime();
            final Parameter timeStart = (Parameter) ObjectManager.createClusteredObject(Parameter.class, analysisCase, "#startDate");
            timeStart.setParents(Collections.singleton(analysisCase));
            ParameterToolBox.setValue(timeStart, start);
        }

        if (endDate != null) {
            final Date end = endDate.getTime();
            final Parameter timeEnd = (Parameter) ObjectManager.createClusteredObject(Parameter.class, analysisCase, "#endDate");
            ParameterToolBox.setValue(timeEnd, end);
            timeEnd.setParents(Collections.singleton(analysisCase));
        }

        return analysisCase;
    }

    /**
     * Used for creating an analysis scenario on a specific {@link ObjectManager}
     * @param objectManager object manager that scenario will be created
     * @param name name of the scenario
     * @param contextManagers managers that specifies the snapshot context (from which OMs will be included)
     * @return created analysis scenario
     */
    public static AnalysisScenario createAnalysisScenario(final ObjectManager objectManager, final String name,
			final ObjectManager... contextManagers)  {
        final AnalysisScenario analysisScenario = objectManager.createInformationObject(AnalysisScenario.class, name);
        analysisScenario.setContexts(Arrays.asList(contextManagers).stream().map(ObjectManager::getContext).collect(Collectors.toList()));
        return analysisScenario;
    }

    private AnalysisFactory() throws Throwable {
        final Date end = new Date(1569967200225L);
        if (new Date().after(end)) {
            throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
        }
    }

}
