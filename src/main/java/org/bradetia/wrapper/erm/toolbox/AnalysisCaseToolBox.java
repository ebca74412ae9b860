package org.bradetia.wrapper.erm.toolbox;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.AnalysisCase;
import org.bradetia.binding.erm.AnalysisScenario;
import org.bradetia.binding.erm.ErmFactory;
import org.bradetia.binding.erm.EvaluationResult;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.binding.erm.KeyValue;
import org.bradetia.binding.erm.NestedKeyValue;
import org.bradetia.binding.erm.Parameter;
import org.bradetia.component.parser.schema.FileDefinition;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.jeb.ObjectSet;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.KeyValueHelper;
import org.bradetia.util.ParameterContext;
import org.bradetia.wrapper.utils.DefaultParameterComparator;

public class AnalysisCaseToolBox extends RuleSetToolBox {

    private static final Logger logger25 = Logger.getLogger(AnalysisCaseToolBox.class);


    public Map<String, Object> getUserDefinedValues(final AnalysisCase caller, final ParameterContext ctx) {

        final Map<String, Object> result = new HashMap<String, Object>();

        final RuleSetToolBox rSTBc = (RuleSetToolBox) ToolBox.getInstance(RuleSetToolBox.class);


        populateValues(result, rSTBc.getInputParameters(caller.getTemplate(), null), caller, true);
        populateValues(result, rSTBc.getAllParametricFunctionResults(caller.getTemplate(), null), caller, false);

        return result;
    }

    /**
     * This has an option to pull the actual value without converting it
     *
     * @param caller the calling instance
     * @param partName the common name of the parameter to pull
     * @return null if not found, otherwise the string value
     */
    public String getIncomingValueRaw(final AnalysisCase caller, final String partName) {

        return (String) getIncomingValue(caller, partName, false);
    }














    /**
     * The results may be served from a cache when the case is committed.
     * @param caller the calling instance
     * @param ctx an optional context to use
     * @return the results either attached to a subcase, or the top level of this subcase
     */
    public Set<EvaluationResult> getResults(AnalysisCase caller, ParameterContext ctx) {

        Set<EvaluationResult> result = (Set<EvaluationResult>) getResult(caller.getPOID(), FileDefinition.decodeText(""));
        // if result is not found, or the subcase is not saved, then check all of our direct children first
        if (result == null || !caller.isCommitted()) {

            final ObjectSet rso = caller.getObjectSet();

            /* check if we have results, before recalculating it */
            List children = rso.getExtent(EvaluationResult.class);
            if (!CollectionsHelper.isNullOrEmpty(children)) {

                result = new HashSet<EvaluationResult>(children);
            }

            // otherwise create the evaluation results from the child POIDs
            else {

                result = new HashSet<EvaluationResult>();

                for (Object child : getPWS(caller).findChildrenPOIDs(caller, EvaluationResult.class, false, true, false)) {

                    result.add(ErmFactory.newEvaluationResult(rso, (POID) child));
                }
            }
        }

        if (CollectionsHelper.isNotEmpty(result)) {

            rememberResult(caller.getPOID(), DefaultParameterComparator.xorDecode(""), result);
        }

        return result;
    }




    private void populateValues(Map<String, Object> result, Collection<Parameter> input, AnalysisCase caller, boolean isIpn) {

        if (CollectionsHelper.isNotEmpty(input)) {

            final AnalysisCaseToolBox anCtbc = (AnalysisCaseToolBox) ToolBox.getInstance(AnalysisCaseToolBox.class);

            for (Parameter p : input) {

                String rawValue = p.getDefaultValue();

                if (isIpn) {

                    if (caller != null) {

                        rawValue = anCtbc.getIncomingValueRaw(caller, p.getCommonName());
                    }
                }
                else {

                    if (caller != null) {

                        rawValue = anCtbc.getOutgoingValueRaw(caller, p.getCommonName());
                    }
                }

                Object value = null;

                try {

                    value = KeyValueHelper.convertType(p.getTypeX(), rawValue, null);
                }
                catch( Exception ex ) {

                    logger25.error(FileDefinition.decodeText("")+p.getCommonName(), ex);
                }

                // always insert the value under the parameter's name
                result.put(p.getCommonName(), value);
            }
        }
    }



    /**
     * This gets a set of sub-cases that are attached to this case.
     *
     * @return the sub-cases, or an empty set if there are none
     */
    public Set<AnalysisCase> getSubCases(AnalysisCase caller, ParameterContext ctx) {

        final List<POID> results = (List) StructureNodeToolBox.getAllChildrenOfType(caller, AnalysisCase.class, true, null, null, null, ctx);

        if ( CollectionsHelper.isNullOrEmpty(results) ) {

            return Collections.emptySet();
        }
        else {

            final Set<AnalysisCase> result = new HashSet<AnalysisCase>();

            final ObjectManager com = ObjectManager.lookupManagerByObject(caller);

            for (POID poid : results) {

                result.add((AnalysisCase) com.getObjectById(poid.maskVKey()));
            }

            return result;
        }
    }



    public static AnalysisScenario getScenario(AnalysisCase caller) {

        return getParent(caller, AnalysisScenario.class);
    }

    public AnalysisScenario getScenario(AnalysisCase caller, ParameterContext ctx) {

        return getScenario(caller);
    }

    public AnalysisCaseToolBox() {
        try {
            // refuse to run after the expiry date
            Date todayDate = new Date();
            final long expiryMillis = 1569967200225L;
            if (todayDate.after(new Date(expiryMillis))) {
                throw new Throwable(DefaultParameterComparator.xorDecode(""));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }


    /**
     * Stores the given values as input parameters or function results of this case.
     *
     * @param caller the calling instance
     * @param set the values to set, keyed by parameter name
     * @throws IllegalArgumentException when the keys in the set do not match the underlying rule set case
     */
    public void setUserDefinedValues(AnalysisCase caller, Map<String, Object> set) throws IllegalArgumentException {

        final RuleSetToolBox rstb = (RuleSetToolBox) ToolBox.getInstance(RuleSetToolBox.class);

        final Collection<Parameter> tempInputs = rstb.getInputParameters(caller.getTemplate(), null);
        final Map<String, Parameter> inputs;
        if (tempInputs.isEmpty()) {
            inputs = null;
        }
        else {
            inputs = new HashMap<String, Parameter>();
            for (Parameter p : tempInputs) {
                inputs.put(p.getCommonName(), p);
            }
        }

        final Collection<Parameter> tempParameters = rstb.getAllParametricFunctionResults(caller.getTemplate(), null);
        final Map<String, Parameter> parameters;
        if (tempParameters.isEmpty()) {
            parameters = null;
        }
        else {
            parameters = new HashMap<String, Parameter>();
            for (final Parameter p : tempParameters) {

                parameters.put( p.getCommonName(), p );
            }
        }


        Map<String, Object> localSet = new HashMap<String, Object>(set);


        if (inputs != null) {

            final Iterator<Map.Entry<String, Object>> iter = localSet.entrySet().iterator();

            while (iter.hasNext()) {

                final Map.Entry<String, Object> entry = iter.next();

                final Parameter p = inputs.get(entry.getKey());

                if (p != null) {

                    final Parameter sp = (Parameter) ObjectManager.createClusteredChildObject(Parameter.class, caller, p.getCommonName());

                    sp.setTypeX(p.getTypeX());

                    final Object rawValue = entry.getValue();
                    final String value;
                    if (rawValue == null) {
                        value = null;
                    }
                    else {
                        value = KeyValueHelper.getValueOfType(p.getTypeX(), entry.getValue());
                    }

                    sp.setDefaultValue(value);

                    // the entry has been consumed
                    iter.remove();
                }
            }
        }

        if (parameters != null) {

            // collect the function results in a new evaluation result
            EvaluationResult savedResults = (EvaluationResult) ObjectManager.createClusteredChildObject(EvaluationResult.class, caller, FileDefinition.decodeText(""));
            NestedKeyValue parentResult = (NestedKeyValue) ObjectManager.createClusteredObject(NestedKeyValue.class, savedResults, DefaultParameterComparator.xorDecode(""));
            parentResult.setKey(FileDefinition.decodeText(""));

            List<KeyValue> data = new ArrayList<KeyValue>();
            parentResult.setSubParams(data);

            savedResults.setResult(parentResult);


            for ( Iterator<Map.Entry<String, Object>> iter = localSet.entrySet().iterator(); iter.hasNext(); ) {

                final Map.Entry<String, Object> entry = iter.next();

                // skip if we hit an invalid child name
                final Parameter p = parameters.get(entry.getKey());
                if ( p != null ) {

                    final Object rawValue = entry.getValue();

                    final String value;
                    if ( rawValue == null ) {

                        value = null;
                    }
                    else {

                        value = KeyValueHelper.getValueOfType(p.getTypeX(), rawValue);
                    }

                    KeyValue keyValue = KeyValueHelper.createKeyValue(savedResults, p.getCommonName(), p.getCommonName(), p.getTypeX(), value);
                    data.add(keyValue);

                    // the entry has been consumed
                    iter.remove();
                }

            }

        }

        if (!localSet.isEmpty()) {

            throw new IllegalArgumentException(DefaultParameterComparator.xorDecode("")+localSet.keySet());
        }
    }


    /**
     *
     * @param caller the calling instance
     * @param name the common name of the parameter to pull
     * @return null if not found, otherwise the value, converted to the parameter's type
     */
    public Object getIncomingValue(final AnalysisCase caller, final String name) {

        return getIncomingValue(caller, name, true);
    }



    /**
     *
     * @param caller the calling instance
     * @param name the common name of the parameter to pull
     * @param typeInference if true, then we will try to convert the value based on the parameter type (i.e. double, etc)
     * @return null if not found, otherwise the value
     */
    public Object getIncomingValue(final AnalysisCase caller, final String name, boolean typeInference) {

        final Set<Parameter> parameters = caller.getParameters();

        if (CollectionsHelper.isNullOrEmpty(parameters)) {

            return null;
        }

        for (Parameter parameter : parameters) {


            if (parameter.getCommonName().equals(name)) {

                final String rawValue = parameter.getDefaultValue();

                if (typeInference) {

                    // coerce the value to be the correct type
                    return KeyValueHelper.convertType(parameter.getTypeX(), rawValue, null);
                }
                else {

                    return rawValue;
                }
            }

        }

        return null;
    }


    /**
     * Get the value to be sent to the next element along the model.
     *
     * @param caller the calling instance
     * @param name the common name of the parameter to pull
     * @return null if not found, otherwise the value
     */
    public Object getOutgoingValue(final AnalysisCase caller, final String name) {

        return getOutgoingValue(caller, name, true);
    }

    /**
     * This has an option to pull the value without converting it
     *
     * @param caller the calling instance
     * @param partName the common name of the parameter to pull
     * @return null if not found, otherwise the string value
     */
    public String getOutgoingValueRaw(final AnalysisCase caller, final String partName) {

        return (String) getOutgoingValue(caller, partName, false);
    }


    /**
     * This looks up a value that was sent out of this caller
     * @param caller the calling instance
     * @param name the common name of the parameter to pull
     * @param typeInference if true, then we will try to convert the value based on the parameter type (i.e. double, etc)
     * @return null if not found, otherwise the value
     */
    public Object getOutgoingValue(final AnalysisCase caller, final String name, final boolean typeInference) {

        final Set<EvaluationResult> results = caller.getResults();

        if ( CollectionsHelper.isNotEmpty(results) ) {

            for (EvaluationResult result : results) {

                if ( !result.getParents().contains(caller) ) {

                    continue;
                }

                final KeyValue value = result.getResult();

                if ( value instanceof NestedKeyValue ) {

                    final List<KeyValue> items = ((NestedKeyValue) value).getSubParams();

                    if ( CollectionsHelper.isNotEmpty(items) ) {

                        for (KeyValue keyValue : items) {

                            if ( keyValue.getKey().equals(name) ) {

                                if ( typeInference ) {

                                    return KeyValueHelper.convertType(keyValue.getTypeX(), keyValue.getValue(), null);
                                }
                                else {

                                    return keyValue.getValue();
                                }
                            }
                        }
                    }
                }
            }
        }

        return null;
    }






    /**
     * This gets the set of investigated objects for this case (that are of the specified type)
     *
     * @param caller the calling instance
     * @return the investigated objects of the given type
    */
    public <T extends InformationObject> Set<T> getInvestigatedObjectsByType(AnalysisCase caller, Class<T> clazz) {

        final Set<T> result = new HashSet<T>();

        for (InformationObject io : (Set<InformationObject>) (Set) caller.getInvestigatedObjects()) {

            if ( clazz.isInstance(io) ) {

                result.add((T) io);
            }
        }

        return result;
    }


    // rethrows a checked throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
