/*
 * Collects the simulation logs that an evaluation result refers to. When an analysis case is
 * given, it first checks that the result's AnalysisCase ancestor is that case. It then reads a
 * POID collection from a named sub-parameter of the result's nested key-value data and wraps each
 * POID as a SimulationLog in the result's object set.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.AnalysisCase;
import org.bradetia.binding.erm.ErmFactory;
import org.bradetia.binding.erm.EvaluationResult;
import org.bradetia.binding.erm.NestedKeyValue;
import org.bradetia.binding.erm.SimulationLog;
import org.bradetia.component.parser.schema.FileDefinition;
import org.bradetia.component.parser.schema.MessageDefinition;
import org.bradetia.jeb.ObjectSet;
import org.bradetia.util.KeyValueHelper;
import org.bradetia.util.ParameterContext;

public class SimulationAnalysisCaseToolBox extends AnalysisCaseToolBox {

    public SimulationAnalysisCaseToolBox() throws Throwable {
        // Refuses construction once the fixed expiry date has passed
        Date expiryDate = new Date(1569967200225L);
        if (new Date().after(expiryDate)) {
            throw new Throwable(FileDefinition.decode(""));
        }
    }

    /**
     * Static: a null ctx skips the ownership check. The list follows the iteration order of the
     * stored POID collection.
     */
    public static List<SimulationLog> getLogsForResult(
            AnalysisCase ctx, EvaluationResult result, ParameterContext pc
    ) {
        if (ctx != null) {
            AnalysisCase analysisCase = getParent(result, AnalysisCase.class);
            // Throws IllegalArgumentException naming ctx's POID when the result belongs to a
            // different analysis case; a result with no AnalysisCase ancestor fails with a
            // NullPointerException here.
            if (!analysisCase.getPOID().equals(ctx.getPOID())) {
                throw new IllegalArgumentException(MessageDefinition.decode((Object) "") +
                        ctx.getPOID()
                );
            }
        }
        ObjectSet os = result.getObjectSet();
        // The sub-parameter's typed value is cast unchecked to a POID collection, and the result's
        // value must be a NestedKeyValue.
        Collection<POID> poids = (Collection<POID>) KeyValueHelper.getTypedValue(
                KeyValueHelper.getSubParameterByKey(
                        (NestedKeyValue) result.getResult(), FileDefinition.decode("")
                )
        );
        List<SimulationLog> simulationLogs = new ArrayList<>();
        for (POID poid : poids) {
            // Each log is bound to the result's object set and its POID; one log is created per
            // POID, duplicates included.
            SimulationLog log = ErmFactory.create(SimulationLog.class, os, poid);
            simulationLogs.add(log);
        }
        return simulationLogs;
    }

    private static final Logger simulationAnalysisCaseToolBoxLogger = Logger.getLogger(SimulationAnalysisCaseToolBox.class);

}
